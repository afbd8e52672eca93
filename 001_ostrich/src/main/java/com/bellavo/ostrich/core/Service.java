package com.bellavo.ostrich.core;

/**
 * Holds only static descriptor state for a set of message types, so it is final and cannot be
 * extended; every field below is filled once, during class initialization, by the static block at
 * the end.
 */
public final class Service {
  /**
   * The private constructor prevents instances; all access goes through the static methods and
   * fields.
   */
  private Service() {}
  /**
   * The body is empty, so this overload registers nothing into the given registry. Calling it is
   * harmless and leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subclass of ExtensionRegistryLite, so callers holding the full registry
   * end up in the same empty body as lite callers.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The explicit cast picks the lite overload; without it the call would resolve to this method
    // itself and recurse without end.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each descriptor field is paired with the accessor table that follows it. Both are static
   * final, so each must be assigned exactly once inside the static block, and no other code can
   * replace them.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_DatacenterInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_DatacenterInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_SegmentInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_SegmentInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_AddressInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_AddressInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_NodeInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_NodeInfo_fieldAccessorTable;
  /**
   * Describes a nested type of NodeInfo rather than a top-level one, so it is read from NodeInfo's
   * descriptor and not from the file's message list.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_NodeInfo_MetaEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_NodeInfo_MetaEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_InstanceInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_InstanceInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_ServiceKind_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_ServiceKind_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_ServiceInfo_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_ServiceInfo_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_com_bellavo_ostrich_core_ServiceInfo_MetaEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_com_bellavo_ostrich_core_ServiceInfo_MetaEntry_fieldAccessorTable;

  /**
   * Returns the descriptor stored by the assigner callback. Static initialization completes before
   * outside code can call this, so outside callers see the value set during the static block.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the anonymous assigner class rather than directly in
   * the static block, and Java allows a final static field to be assigned only in the initializer
   * itself.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file description is split into string pieces that are joined at compile time.
    // Its content must stay consistent with the positional indexes and field-name arrays used
    // below.
    String[] descriptorData = {
      "\n\rservice.proto\022\030com.bellavo.ostrich.cor" +
      "e\032\033grpc/health/v1/health.proto\"\036\n\016Datace" +
      "nterInfo\022\014\n\004name\030\001 \001(\t\"\033\n\013SegmentInfo\022\014\n" +
      "\004name\030\001 \001(\t\";\n\013AddressInfo\022\014\n\004ipv4\030\001 \001(\t" +
      "\022\014\n\004ipv6\030\002 \001(\t\022\020\n\010hostname\030\003 \001(\t\"\255\002\n\010Nod" +
      "eInfo\022\n\n\002id\030\001 \001(\t\0226\n\007address\030\002 \001(\0132%.com" +
      ".bellavo.ostrich.core.AddressInfo\0226\n\007seg" +
      "ment\030\003 \001(\0132%.com.bellavo.ostrich.core.Se" +
      "gmentInfo\022<\n\ndatacenter\030\004 \001(\0132(.com.bell" +
      "avo.ostrich.core.DatacenterInfo\022:\n\004meta\030" +
      "\005 \003(\0132,.com.bellavo.ostrich.core.NodeInf" +
      "o.MetaEntry\032+\n\tMetaEntry\022\013\n\003key\030\001 \001(\t\022\r\n" +
      "\005value\030\002 \001(\t:\0028\001\"\225\001\n\014InstanceInfo\022\n\n\002id\030" +
      "\001 \001(\t\0220\n\004node\030\002 \001(\0132\".com.bellavo.ostric" +
      "h.core.NodeInfo\022\014\n\004port\030\003 \001(\005\022\022\n\nadmin_p" +
      "ort\030\004 \001(\005\022\020\n\010app_name\030\005 \001(\t\022\023\n\013sdk_versi" +
      "on\030\006 \001(\t\"\033\n\013ServiceKind\022\014\n\004name\030\001 \001(\t\"\344\002" +
      "\n\013ServiceInfo\022\n\n\002id\030\001 \001(\t\0223\n\004kind\030\002 \001(\0132" +
      "%.com.bellavo.ostrich.core.ServiceKind\0228" +
      "\n\010instance\030\003 \001(\0132&.com.bellavo.ostrich.c" +
      "ore.InstanceInfo\022A\n\006status\030\004 \001(\01621.grpc." +
      "health.v1.HealthCheckResponse.ServingSta" +
      "tus\022=\n\004meta\030\005 \003(\0132/.com.bellavo.ostrich." +
      "core.ServiceInfo.MetaEntry\022\014\n\004tags\030\006 \003(\t" +
      "\022\035\n\025file_descriptor_proto\030\007 \003(\t\032+\n\tMetaE" +
      "ntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:\0028\001B\034\n\030" +
      "com.bellavo.ostrich.coreP\001b\006proto3"
    };
    // The builder hands the finished FileDescriptor to this callback, which is the only place the
    // descriptor field is set.
    com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new com.google.protobuf.Descriptors.FileDescriptor.    InternalDescriptorAssigner() {
          @Override
          public com.google.protobuf.ExtensionRegistry assignDescriptors(
              com.google.protobuf.Descriptors.FileDescriptor root) {
            descriptor = root;
            // Returning null supplies no extension registry, which matches the empty
            // registerAllExtensions bodies above.
            return null;
          }
        };
    // The dependency array gives the builder the health descriptor, so that references from this
    // file to types declared there can be resolved. Every getDescriptor() call after this
    // statement relies on the assigner having already stored the result.
    com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          io.grpc.health.v1.HealthProto.getDescriptor(),
        }, assigner);
    // Indexes 0 through 6 follow the order of top-level message types in the file description. For
    // example, get(3) yields NodeInfo and get(6) yields ServiceInfo; reordering those types would
    // shift every index.
    internal_static_com_bellavo_ostrich_core_DatacenterInfo_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are field names in capitalized form, used to locate accessor methods on the
    // message and builder classes. For example, "AdminPort" in the InstanceInfo table matches a
    // getAdminPort accessor. One name is given for each field, in field order.
    internal_static_com_bellavo_ostrich_core_DatacenterInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_DatacenterInfo_descriptor,
        new String[] { "Name", });
    internal_static_com_bellavo_ostrich_core_SegmentInfo_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_bellavo_ostrich_core_SegmentInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_SegmentInfo_descriptor,
        new String[] { "Name", });
    internal_static_com_bellavo_ostrich_core_AddressInfo_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_com_bellavo_ostrich_core_AddressInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_AddressInfo_descriptor,
        new String[] { "Ipv4", "Ipv6", "Hostname", });
    internal_static_com_bellavo_ostrich_core_NodeInfo_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_com_bellavo_ostrich_core_NodeInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_NodeInfo_descriptor,
        new String[] { "Id", "Address", "Segment", "Datacenter", "Meta", });
    // This must run after the NodeInfo descriptor is assigned, since it reads nested type 0 from
    // that descriptor; running it first would dereference a null field.
    internal_static_com_bellavo_ostrich_core_NodeInfo_MetaEntry_descriptor =
      internal_static_com_bellavo_ostrich_core_NodeInfo_descriptor.getNestedTypes().get(0);
    internal_static_com_bellavo_ostrich_core_NodeInfo_MetaEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_NodeInfo_MetaEntry_descriptor,
        new String[] { "Key", "Value", });
    // InstanceInfo sits at index 4, between NodeInfo and ServiceKind. Its table lists six names,
    // one for each of its fields.
    internal_static_com_bellavo_ostrich_core_InstanceInfo_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_com_bellavo_ostrich_core_InstanceInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_InstanceInfo_descriptor,
        new String[] { "Id", "Node", "Port", "AdminPort", "AppName", "SdkVersion", });
    internal_static_com_bellavo_ostrich_core_ServiceKind_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_com_bellavo_ostrich_core_ServiceKind_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_ServiceKind_descriptor,
        new String[] { "Name", });
    internal_static_com_bellavo_ostrich_core_ServiceInfo_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // The seven names here must line up one-to-one with ServiceInfo's fields. Adding a field
    // without extending this array would break the accessor lookup for it.
    internal_static_com_bellavo_ostrich_core_ServiceInfo_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_ServiceInfo_descriptor,
        new String[] { "Id", "Kind", "Instance", "Status", "Meta", "Tags", "FileDescriptorProto", });
    // ServiceInfo has its own MetaEntry nested type at index 0, distinct from NodeInfo's. Its
    // table again lists only "Key" and "Value".
    internal_static_com_bellavo_ostrich_core_ServiceInfo_MetaEntry_descriptor =
      internal_static_com_bellavo_ostrich_core_ServiceInfo_descriptor.getNestedTypes().get(0);
    internal_static_com_bellavo_ostrich_core_ServiceInfo_MetaEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_bellavo_ostrich_core_ServiceInfo_MetaEntry_descriptor,
        new String[] { "Key", "Value", });
    // The result is discarded. The call only touches the health descriptor class so that it is
    // initialized together with this one.
    io.grpc.health.v1.HealthProto.getDescriptor();
  }
}
