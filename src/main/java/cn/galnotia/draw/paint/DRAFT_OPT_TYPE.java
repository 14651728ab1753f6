package cn.galnotia.draw.paint;

/**
 * 草稿列表的操作模式：NORMAL 点击打开草稿，EDIT 点击选中草稿（批量删除等）。
 */
public enum DRAFT_OPT_TYPE {
    NORMAL,
    EDIT
}
