package com.daltatra.edge;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f050057;

    public static int tv_banner = 0x7f050065;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0e0000;

    public static int network_security_config = 0x7f0e0001;
  }
}
