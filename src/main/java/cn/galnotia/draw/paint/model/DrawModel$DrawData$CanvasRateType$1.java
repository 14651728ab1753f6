/*
 * Resolves a protobuf wire number to its DrawData.CanvasRateType constant through forNumber,
 * serving as that enum's Internal.EnumLiteMap.
 */
package cn.galnotia.draw.paint.model;

import com.google.protobuf.Internal;

final class DrawModel$DrawData$CanvasRateType$1 implements Internal.EnumLiteMap<DrawModel.DrawData.CanvasRateType> {
  @Override
  public DrawModel.DrawData.CanvasRateType findValueByNumber(int number) {
    return DrawModel.DrawData.CanvasRateType.forNumber(number);
  }
}
