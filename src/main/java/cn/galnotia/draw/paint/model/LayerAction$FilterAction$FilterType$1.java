package cn.galnotia.draw.paint.model;

import com.google.protobuf.Internal;

final class LayerAction$FilterAction$FilterType$1 implements Internal.EnumLiteMap<LayerAction.FilterAction.FilterType> {
  @Override
  public LayerAction.FilterAction.FilterType findValueByNumber(int number) {
    return LayerAction.FilterAction.FilterType.forNumber(number);
  }
}
