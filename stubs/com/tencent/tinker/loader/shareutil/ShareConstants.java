// Stand-in for Tinker's ShareConstants (Tinker's loader is not served): only the flag the app passes.
package com.tencent.tinker.loader.shareutil;

public class ShareConstants {
    /** dex | native library | resources. */
    public static final int TINKER_ENABLE_ALL = 0x01 | 0x02 | 0x04;
}
