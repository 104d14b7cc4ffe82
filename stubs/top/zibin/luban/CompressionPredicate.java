/* Stand-in for Luban's filter type (see Luban.java). */
package top.zibin.luban;

public interface CompressionPredicate {
    /** False leaves the picture at path as it is. */
    boolean apply(String path);
}
