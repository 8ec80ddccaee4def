/*
 * A plain holder whose two public fields callers read and write directly.
 */
package com.valvalia.enri.tobba.combs.entity;

/**
 * The links to the next and previous page of a result page; null where there is none.
 */
public class SearchPageLink {
	public String mNextLink;
	public String mPrevLink;
}
