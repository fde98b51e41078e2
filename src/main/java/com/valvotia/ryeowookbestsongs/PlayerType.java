/*
 * STREAM is the only constant; a constant added before it would change the ordinal that intents
 * carry.
 */
package com.valvotia.ryeowookbestsongs;

/**
 * How the audio service plays; intents carry the ordinal as extra PLAYER_TYPE (STREAM = 0).
 */
public enum PlayerType {
    STREAM
}
