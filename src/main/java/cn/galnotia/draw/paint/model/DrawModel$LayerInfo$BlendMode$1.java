/*
 * Resolves a protobuf wire number to its LayerInfo.BlendMode constant through forNumber, serving
 * as that enum's Internal.EnumLiteMap.
 */
package cn.galnotia.draw.paint.model;

import com.google.protobuf.Internal;

final class DrawModel$LayerInfo$BlendMode$1 implements Internal.EnumLiteMap<DrawModel.LayerInfo.BlendMode> {
  @Override
  public DrawModel.LayerInfo.BlendMode findValueByNumber(int number) {
    return DrawModel.LayerInfo.BlendMode.forNumber(number);
  }
}
