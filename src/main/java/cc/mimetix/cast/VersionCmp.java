/*
 * Compares version strings numerically, segment by segment, walking both strings with two
 * independent cursors inside one loop.
 */
package cc.mimetix.cast;

/**
 * 版本号比较。
 *
 * 版本号形如 {@code 0.1.42}、{@code 0.1.10}。不能按字符串比较：{@code "0.1.9" > "0.1.10"}
 * 在字符串字典序里成立，但正确结论是 10 更新。
 *
 * 制式：跳过任意非数字字符，依次取出每段连续数字当整数比较；段不足的一边按 0 补齐。
 * 数字溢出 int 时截到 {@link Integer#MAX_VALUE}（不抛错——版本号是外部输入）。
 *
 * 例：{@code VersionCmp.compare("0.1.10", "0.1.9") > 0}；
 *     {@code compare("v1.2.3-beta", "1.2.3") == 0}（非数字部分被忽略）；
 *     {@code compare("0.1.42", "0.1.42") == 0}。
 */
public final class VersionCmp {
    private VersionCmp() {}

    /** @return 正数=a 较新；负数=b 较新；0=相同（按本制式折叠）。null 视作 ""。 */
    public static int compare(String a, String b) {
        String x = a == null ? "" : a;
        String y = b == null ? "" : b;
        int ip = 0;
        int iq = 0;
        // Each pass takes one digit run from each side, and a side that has run out contributes 0.
        // For "1.2" against "1.2.0", after the 2s y still holds ".0", so another pass compares 0
        // with 0; then both sides are exhausted and the result is 0.
        while (ip < x.length() || iq < y.length()) {
            // 跳过所有非数字字符
            while (ip < x.length() && !Character.isDigit(x.charAt(ip))) ip++;
            while (iq < y.length() && !Character.isDigit(y.charAt(iq))) iq++;

            // 抽每段数字（可能为空=按 0），溢出截 MAX_VALUE
            long na = 0;
            while (ip < x.length() && Character.isDigit(x.charAt(ip))) {
                na = na * 10 + (x.charAt(ip) - '0');
                // Clamping inside the loop keeps the long from overflowing on very long digit
                // runs; two different huge numbers both clamp and compare equal.
                if (na > Integer.MAX_VALUE) { na = Integer.MAX_VALUE; }
                ip++;
            }
            long nb = 0;
            while (iq < y.length() && Character.isDigit(y.charAt(iq))) {
                nb = nb * 10 + (y.charAt(iq) - '0');
                if (nb > Integer.MAX_VALUE) { nb = Integer.MAX_VALUE; }
                iq++;
            }
            if (na != nb) { return na < nb ? -1 : 1; }
            // 两边都耗尽才算全等，否则继续比较下一段
            if (ip >= x.length() && iq >= y.length()) { return 0; }
        }
        // Reached only when both inputs are empty, because the check inside the loop returns as
        // soon as both cursors are exhausted.
        return 0;
    }
}
