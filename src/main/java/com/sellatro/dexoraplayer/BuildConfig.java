package com.sellatro.dexoraplayer;

public final class BuildConfig {

  public BuildConfig() {
  }

}
