package com.bellavo.ostrich.core;

public interface ServiceInfoOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <code>string id = 1;</code>
   * @return The id.
   */
  String getId();
  /**
   * <code>string id = 1;</code>
   * @return The bytes for id.
   */
  com.google.protobuf.ByteString
      getIdBytes();

  /**
   * <code>.com.bellavo.ostrich.core.ServiceKind kind = 2;</code>
   * @return Whether the kind field is set.
   */
  boolean hasKind();
  /**
   * <code>.com.bellavo.ostrich.core.ServiceKind kind = 2;</code>
   * @return The kind.
   */
  com.bellavo.ostrich.core.ServiceKind getKind();
  /**
   * <code>.com.bellavo.ostrich.core.ServiceKind kind = 2;</code>
   */
  com.bellavo.ostrich.core.ServiceKindOrBuilder getKindOrBuilder();

  /**
   * <pre>
   * 具体实例
   * </pre>
   *
   * <code>.com.bellavo.ostrich.core.InstanceInfo instance = 3;</code>
   * @return Whether the instance field is set.
   */
  boolean hasInstance();
  /**
   * <pre>
   * 具体实例
   * </pre>
   *
   * <code>.com.bellavo.ostrich.core.InstanceInfo instance = 3;</code>
   * @return The instance.
   */
  com.bellavo.ostrich.core.InstanceInfo getInstance();
  /**
   * <pre>
   * 具体实例
   * </pre>
   *
   * <code>.com.bellavo.ostrich.core.InstanceInfo instance = 3;</code>
   */
  com.bellavo.ostrich.core.InstanceInfoOrBuilder getInstanceOrBuilder();

  /**
   * <pre>
   * 健康状态
   * </pre>
   *
   * <code>.grpc.health.v1.HealthCheckResponse.ServingStatus status = 4;</code>
   * @return The enum numeric value on the wire for status.
   */
  int getStatusValue();
  /**
   * <pre>
   * 健康状态
   * </pre>
   *
   * <code>.grpc.health.v1.HealthCheckResponse.ServingStatus status = 4;</code>
   * @return The status.
   */
  io.grpc.health.v1.HealthCheckResponse.ServingStatus getStatus();

  /**
   * <pre>
   * 元数据
   * </pre>
   *
   * <code>map&lt;string, string&gt; meta = 5;</code>
   */
  int getMetaCount();
  /**
   * <pre>
   * 元数据
   * </pre>
   *
   * <code>map&lt;string, string&gt; meta = 5;</code>
   */
  boolean containsMeta(
      String key);
  /**
   * Use {@link #getMetaMap()} instead.
   */
  @Deprecated
  java.util.Map<String, String>
  getMeta();
  /**
   * <pre>
   * 元数据
   * </pre>
   *
   * <code>map&lt;string, string&gt; meta = 5;</code>
   */
  java.util.Map<String, String>
  getMetaMap();
  /**
   * <pre>
   * 元数据
   * </pre>
   *
   * <code>map&lt;string, string&gt; meta = 5;</code>
   */

  String getMetaOrDefault(
      String key,
      String defaultValue);
  /**
   * <pre>
   * 元数据
   * </pre>
   *
   * <code>map&lt;string, string&gt; meta = 5;</code>
   */

  String getMetaOrThrow(
      String key);

  /**
   * <pre>
   * 标签（标识一些区域锚点，比如一些机房idc，比如金丝雀环境...）
   * </pre>
   *
   * <code>repeated string tags = 6;</code>
   * @return A list containing the tags.
   */
  java.util.List<String>
      getTagsList();
  /**
   * <pre>
   * 标签（标识一些区域锚点，比如一些机房idc，比如金丝雀环境...）
   * </pre>
   *
   * <code>repeated string tags = 6;</code>
   * @return The count of tags.
   */
  int getTagsCount();
  /**
   * <pre>
   * 标签（标识一些区域锚点，比如一些机房idc，比如金丝雀环境...）
   * </pre>
   *
   * <code>repeated string tags = 6;</code>
   * @param index The index of the element to return.
   * @return The tags at the given index.
   */
  String getTags(int index);
  /**
   * <pre>
   * 标签（标识一些区域锚点，比如一些机房idc，比如金丝雀环境...）
   * </pre>
   *
   * <code>repeated string tags = 6;</code>
   * @param index The index of the value to return.
   * @return The bytes of the tags at the given index.
   */
  com.google.protobuf.ByteString
      getTagsBytes(int index);

  /**
   * <pre>
   * 服务文件描述
   * </pre>
   *
   * <code>repeated string file_descriptor_proto = 7;</code>
   * @return A list containing the fileDescriptorProto.
   */
  java.util.List<String>
      getFileDescriptorProtoList();
  /**
   * <pre>
   * 服务文件描述
   * </pre>
   *
   * <code>repeated string file_descriptor_proto = 7;</code>
   * @return The count of fileDescriptorProto.
   */
  int getFileDescriptorProtoCount();
  /**
   * <pre>
   * 服务文件描述
   * </pre>
   *
   * <code>repeated string file_descriptor_proto = 7;</code>
   * @param index The index of the element to return.
   * @return The fileDescriptorProto at the given index.
   */
  String getFileDescriptorProto(int index);
  /**
   * <pre>
   * 服务文件描述
   * </pre>
   *
   * <code>repeated string file_descriptor_proto = 7;</code>
   * @param index The index of the value to return.
   * @return The bytes of the fileDescriptorProto at the given index.
   */
  com.google.protobuf.ByteString
      getFileDescriptorProtoBytes(int index);
}
