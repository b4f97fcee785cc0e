package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
