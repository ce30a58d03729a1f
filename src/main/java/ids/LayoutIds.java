/*
 * Holds two integer layout identifiers as public compile-time constants.
 */
package ids;

public final class LayoutIds { // 防止子类继承该类
 public final static int sliderLayoutId = 2131558404;
 public final static int settingLayoutId = 2131558657;
}
