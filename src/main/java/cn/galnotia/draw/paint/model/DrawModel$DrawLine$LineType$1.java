/*
 * Resolves a protobuf wire number to its DrawLine.LineType constant through forNumber, serving as
 * that enum's Internal.EnumLiteMap.
 */
package cn.galnotia.draw.paint.model;

import com.google.protobuf.Internal;

final class DrawModel$DrawLine$LineType$1 implements Internal.EnumLiteMap<DrawModel.DrawLine.LineType> {
  @Override
  public DrawModel.DrawLine.LineType findValueByNumber(int number) {
    return DrawModel.DrawLine.LineType.forNumber(number);
  }
}
