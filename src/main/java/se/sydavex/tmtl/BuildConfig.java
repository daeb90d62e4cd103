package se.sydavex.tmtl;

public final class BuildConfig {

  public static final String APPLICATION_ID = "se.sydavex.tmtl";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "0.17.0";
  public static final int VERSION_CODE = 118;
  public static final String API_BASE_URL = "https://tmtl.example/api/v1";
  public static final String UPDATE_MANIFEST_URL = "https://tmtl.example/downloads/android/latest.json";
}
