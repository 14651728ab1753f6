package cn.galnotia.draw.paint.model;

import com.google.protobuf.Internal;

final class LayerAction$PhotoDeformationType$1 implements Internal.EnumLiteMap<LayerAction.PhotoDeformationType> {
  @Override
  public LayerAction.PhotoDeformationType findValueByNumber(int number) {
    return LayerAction.PhotoDeformationType.forNumber(number);
  }
}
