package uts.sdk.modules.kxCameraView;

public final class R {
  private R() {}
}
