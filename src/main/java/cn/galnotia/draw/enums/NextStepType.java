package cn.galnotia.draw.enums;

/**
 * 权限申请通过后要做的下一步，ordinal() 作为权限申请的 requestCode
 */
public enum NextStepType {
    // 选择图片
    CHOOSE_IMAGE,
    // 打开回放
    REPLAY,
    // 修改画布尺寸
    CANVAS_SIZE
}
