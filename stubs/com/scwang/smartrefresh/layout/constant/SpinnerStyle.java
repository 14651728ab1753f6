// Stand-in for SmartRefreshLayout 1.0.x's SpinnerStyle (not served): how a header/footer moves with the content.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate
}
