/*
 * Parses a device version reply into a product code, a display name and an optional extra number.
 * The constructor runs parseVersion at once. That method reads five leading bytes into fields,
 * builds versionName from a product-code lookup, then reads an optional flagged extra block.
 * Lookup and the series tests all derive the code through productCode from the stored high and low
 * bytes. On null or short input every field keeps its default, so versionName is null and the
 * numbers are 0.
 */
package com.ixvitia.android.xlgwifiled.protocol;

import com.ixvitia.android.xlgwifiled.bitmap.ByteUtils;
import com.ixvitia.android.xlgwifiled.bitmap.Logger;

public class LedVersion {
    private final String tag = "LedVersion";

    private byte[] versionBytes;

    private int productHigh;
    private int productLow;
    private int majorVersion;
    private int minorVersion;
    private int buildVersion;
    private String versionName;
    private int extraInfo;

    /**
     * Several codes from 0x8204 to 0x8209 appear twice; lookupModelName keeps scanning after a
     * match, so the later entry's name is the one returned.
     */
    private final int[] knownCodes = new int[]{
            0x9003,
            0x900a,
            0x9103,
            0x9105,
            0x910a,
            0x720a,
            0x9405,
            0x800a,
            0x8200,
            0x8201,
            0x8202,
            0x8203,
            0x8204,
            0x8205,
            0x8206,
            0x8207,
            0x8208,
            0x8209,
            0xa002,
            0x820c,
            0x820b,
            0x820e,
            0x8204,
            0x8205,
            0x8206,
            0x8207,
            0x8208,
            0x8209,
            0x820a,
            0x9007,
            0x9107,
            0x9307,
            0x930a,
            0x9407,
            0x6204,
            0x9501,
            0x9502,
            0x9503,
            0xa100,
            0xa101,
            0xa102,
            0xa103,
            0xa104,
            0xa105,
            0x9701,
            0x9703,
            0x9705,
            0x970a
    };
    // 与 knownCodes 按下标一一对应
    public final String[] modelNames = new String[]{
            "TF-MN",
            "TF-M6W/WIFI-M",
            "TF-CN",
            "TF-CNU",
            "TF_C6UW/WIFI-C",
            "TF-WIFI-A",
            "TF-FNU",
            "TF-SW",
            "TF-S5UW",
            "TF-A3UW",
            "TF-A6UW",
            "TF-M3UW",
            "TF-M5UW",
            "TF-C5UW",
            "TF-D5UW",
            "TF-E5NUW",
            "TF-F5UW",
            "TF-F5NUW",
            "TF-VTA02(Video)",
            "TF-M6W",
            "TF-S6UW",
            "TF-S6UW0",
            "TF-M6UW",
            "TF-C6UW",
            "TF-D6UW",
            "TF-E6NUW",
            "TF-F6UW",
            "TF-F6NUW",
            "TF-S6W",
            "TF-M6NUR/M5NUR",
            "TF-C6NUR/C5NUR",
            "TF-E6NUR/E5NUR",
            "TF-E6UW/E5UW",
            "TF-F6NUR/F5NUR",
            "TF-LW",
            "TF-QC1",
            "TF-QA1",
            "TF-QC3",
            "TF_QS1",
            "TF_QS3",
            "TF_QS5",
            "TF_QS3N",
            "TF_QS2",
            "TF_QS2N",
            "TF_QB1",
            "TF_QB3",
            "TF_QB5",
            "TF_QB0",
    };

    public LedVersion(byte[] bytes) {
        versionBytes = bytes;
        parseVersion();
    }

    private void parseVersion() {
        if (versionBytes == null) {
            Logger.error(tag, "version must be not null");
            return;
        }
        if (versionBytes.length < 5) {
            Logger.error(tag, "version length must >= 5");
            return;
        }

        // Byte 5 is never read; only bytes 0–4 and, when present, 6 onward are used.
        productHigh = ByteUtils.toUnsigned(versionBytes[0]); // 产品代号高位
        productLow = ByteUtils.toUnsigned(versionBytes[1]); // 产品代号低位
        majorVersion = ByteUtils.toUnsigned(versionBytes[2]); // 版本号高位
        minorVersion = ByteUtils.toUnsigned(versionBytes[3]); // 版本号中位
        buildVersion = ByteUtils.toUnsigned(versionBytes[4]); // build version
        // The name is built before the extra block is examined, so an extra-length error later
        // still leaves versionName set, with extraInfo at 0.
        versionName = buildVersionName();

        extraInfo = 0;
        // 第6字节为标志，第7字节为附加数据长度，附加数据从第8字节开始
        if (versionBytes.length > 7) {
            // The extra block is used only when byte 6 equals 1 and the array is longer than seven
            // bytes.
            if (versionBytes[6] == 0x01) {
                int extraLength = ByteUtils.toUnsigned(versionBytes[7]);
                // At most length − 8 extra bytes may be claimed; for a 10-byte array, extraLength
                // 2 is accepted and 3 is rejected.
                if (extraLength < 0 || extraLength > versionBytes.length - 8) {
                    Logger.error(tag, "extra data length out of range");
                    return;
                }
                byte[] extra = new byte[extraLength];
                System.arraycopy(versionBytes, 8, extra, 0, extra.length);
                // The extra bytes are reversed before conversion, so their order in the reply is
                // the reverse of what bytesToInt reads.
                ByteUtils.reverseBytes(extra);
                extraInfo = ByteUtils.bytesToInt(extra);
            }
        }
    }

    private int productCode() {
        // Only the low four bits of productLow are kept: high 0x91 with low 0x0a gives 0x910a, and
        // low 0x1a gives the same code.
        return (productHigh << 8) + (productLow & 0x00f);
    }

    private String lookupModelName() {
        int code = productCode();
        int len = knownCodes.length;
        String name = null;

        // Codes below 0x6000 or from 0xb000 up give null, which makes versionName null; codes in
        // range with no match get the placeholder name.
        if (code < 0x6000 || code >= 0xb000) {
            return null;
        }

        for (int i = 0; i < len; i++) {
            if (code == knownCodes[i]) {
                name = modelNames[i];
            }
        }
        if (name == null) {
            name = "(未知型号)";
        }

        return name;
    }

    private String formatVersionString() {
        // Only the low nibble of majorVersion is shown: major 0x12, minor 3 and build 7 give
        // "V2.3.7".
        return "V" + (majorVersion & 0x0f) + "." + minorVersion + "." + buildVersion;
    }

    private String buildVersionName() {
        String modelName = lookupModelName();

        return modelName == null ? null : modelName + " " + formatVersionString();
    }

    public String getVersionName() {
        return versionName;
    }

    public int getExtraInfo() {
        return extraInfo;
    }

    /**
     * Each series test recomputes the code from the stored bytes, so the results agree with
     * lookupModelName's code.
     */
    public boolean isSeriesA() {
        int code = productCode();
        return code == 0xa001 || code == 0xa002;
    }

    public boolean isSeriesB() {
        int code = productCode();
        return code >= 0x9500 && code <= 0x95ff;
    }

    public boolean isSeriesC() {
        int code = productCode();
        return code >= 0x9700 && code <= 0x97ff;
    }

    public boolean isSeriesD() {
        int code = productCode();
        return code >= 0xa100 && code <= 0xa105;
    }
}
