package com.mivorio.dev450419.app822831;

/** The type of player: stream the audio, or download it first. */
public enum PlayerType
{
    STREAM, DOWNLOAD
}
