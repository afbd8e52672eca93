package com.bellavo.ostrich.core;

public interface ServiceKindOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * 服务名称
   * </pre>
   *
   * <code>string name = 1;</code>
   * @return The name.
   */
  String getName();
  /**
   * <pre>
   * 服务名称
   * </pre>
   *
   * <code>string name = 1;</code>
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();
}
