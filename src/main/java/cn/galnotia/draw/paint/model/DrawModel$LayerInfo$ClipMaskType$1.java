/*
 * Resolves a protobuf wire number to its LayerInfo.ClipMaskType constant through forNumber,
 * serving as that enum's Internal.EnumLiteMap.
 */
package cn.galnotia.draw.paint.model;

import com.google.protobuf.Internal;

final class DrawModel$LayerInfo$ClipMaskType$1 implements Internal.EnumLiteMap<DrawModel.LayerInfo.ClipMaskType> {
  @Override
  public DrawModel.LayerInfo.ClipMaskType findValueByNumber(int number) {
    return DrawModel.LayerInfo.ClipMaskType.forNumber(number);
  }
}
