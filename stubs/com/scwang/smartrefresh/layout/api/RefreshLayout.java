// Stand-in for SmartRefreshLayout 1.0.x's RefreshLayout (not served): the layout as header/footer creators see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    void setPrimaryColorsId(int... colorIds);

    void setEnableHeaderTranslationContent(boolean enable);
}
