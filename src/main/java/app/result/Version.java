package app.result;

import kotlin.jvm.internal.Intrinsics;

/**
 * Packed as (major << 16) | (minor << 8) | patch, so instances compare and hash by that one int.
 */
public final class Version implements Comparable<Version> {

    public static final Version CURRENT = new Version();

    /**
     * The numeric version of this API. The major version is equal to {@code (version shr 16) and 0xff}, the minor
     * version is {@code (version shr 8) and 0xff}, and the patch version is {@code version and 0xff}.
     * <p>
     * Example: {@code 2.0.21}
     */
    public final int value;

    public Version() {
        // 2.0.21 packs as (2 << 16) + (0 << 8) + 21 = 131072 + 21 = 131093.
        value = 131093;
    }

    @Override
    public int compareTo(Version other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Subtraction cannot overflow while both values fit in 24 bits, since each part is 0..255.
        return value - other.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        Version version = obj instanceof Version ? (Version) obj : null;

        if (version == null) {
            return false;
        }

        return value == version.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "2.0.21";
    }

}
