package com.valvalia.enri.tobba.combs.entity;

/**
 * One timed line of a lyric, as the players keep them by time.
 */
public class LRC {
}
