/*
 * Runs a gRPC server inside a Spring Boot application and keeps its services registered with an
 * agent's registry. run starts an admin HTTP server, then a gRPC server that serves every
 * BindableService bean marked with GrpcService, plus health and reflection services. It builds one
 * InstanceInfo whose id suffixes every registry service id. Registration runs as a job that the
 * gRPC shared timer hands to the shared executor, and it reschedules itself: 180 seconds after
 * success, 3 seconds after failure. On context close, stop cancels that job, deregisters services,
 * shuts the server down and releases the shared executors.
 */
package com.bellavo.ostrich.springboot.server;

import com.google.common.collect.Lists;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.bellavo.ostrich.core.AddressInfo;
import com.bellavo.ostrich.core.DeregisterRequest;
import com.bellavo.ostrich.core.DeregisterResponse;
import com.bellavo.ostrich.core.InstanceInfo;
import com.bellavo.ostrich.core.NodeInfo;
import com.bellavo.ostrich.core.RegisterRequest;
import com.bellavo.ostrich.core.RegisterResponse;
import com.bellavo.ostrich.core.RegistryGrpc;
import com.bellavo.ostrich.core.ServiceInfo;
import com.bellavo.ostrich.core.ServiceKind;
import com.bellavo.ostrich.sdk.server.AdminHTTPServer;
import com.bellavo.ostrich.sdk.server.OstrichContextServerInterceptor;
import com.bellavo.ostrich.sdk.server.OstrichServerAdmin;
import com.bellavo.ostrich.sdk.utils.GrpcReflectionUtils;
import com.bellavo.ostrich.sdk.utils.NetUtils;
import com.bellavo.ostrich.springboot.OstrichSpringBootProperties;
import com.bellavo.ostrich.springboot.annotations.GrpcService;

import io.grpc.BindableService;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.ServiceDescriptor;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.internal.GrpcUtil;
import io.grpc.internal.LogExceptionRunnable;
import io.grpc.internal.SharedResourceHolder;
import io.grpc.protobuf.ProtoFileDescriptorSupplier;
import io.grpc.protobuf.services.ProtoReflectionService;
import io.grpc.services.HealthStatusManager;
import io.opentracing.contrib.grpc.TracingServerInterceptor;
import io.opentracing.util.GlobalTracer;

import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

public class OstrichSpringBootServerRunner implements CommandLineRunner, ApplicationListener<ContextClosedEvent>,
        OstrichServerAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(OstrichSpringBootServerRunner.class);

    /**
     * Reported to the registry inside InstanceInfo and printed in the startup log.
     */
    private static final String SDK_VERSION = "0.5.11";

    @Autowired
    private AbstractApplicationContext applicationContext;

    @Autowired
    private OstrichSpringBootProperties ostrichProperties;

    @Value("${spring.application.name}")
    private String applicationName;

    @Value("${spring.profiles.active}")
    private String environment;

    /**
     * Local health state: registration sets each service to SERVING, deregistration clears it; its
     * health service is served alongside the application services.
     */
    private HealthStatusManager healthStatusManager = new HealthStatusManager();

    private Server server;

    private InstanceInfo instanceInfo;

    private ScheduledExecutorService scheduledExecutor;

    private Executor executor;

    /**
     * Holds the single pending registration job; each reschedule replaces it, and stop cancels it.
     */
    private ScheduledFuture<?> serviceRegisterTask;

    private AdminHTTPServer adminServer;

    /**
     * Volatile so a stop triggered from one thread is seen by others.
     */
    private volatile boolean shutdowning = false;

    @Override
    public void run(String... args) throws Exception {
        OstrichSpringBootProperties.OstrichSpringBootServerProperties serverProperties = ostrichProperties.getServer();
        // An empty configured address falls back to the address NetUtils picks.
        InetAddress hostAddress = StringUtils.isEmpty(serverProperties.getAddress()) ?
                NetUtils.getLocalAddress() : InetAddress.getByName(serverProperties.getAddress());
        // The port NetUtils returns, not the raw configured value, is the one the server binds and
        // the registry is told.
        int serverPort = NetUtils.getAvailablePort(hostAddress, ostrichProperties.getServer().getPort());
        int adminPort = NetUtils.getAvailablePort(hostAddress, ostrichProperties.getServer().getMonitorPort());
        String serverAddress = hostAddress.getHostAddress();
        instanceInfo = InstanceInfo.newBuilder()
                .setId(serverAddress + ":" + serverPort)
                .setNode(NodeInfo.newBuilder()
                        .setAddress(AddressInfo.newBuilder()
                                .setHostname(InetAddress.getLocalHost().getHostName())
                                .setIpv4(serverAddress)
                                .build()).build())
                .setPort(serverPort)
                .setAdminPort(adminPort)
                .setAppName(applicationName)
                .setSdkVersion(SDK_VERSION)
                .build();
        LOG.info("application:{},sdk_version:{}", applicationName, SDK_VERSION);
        OstrichSpringBootProperties.OstrichJaegerProperties jaegerProperties = ostrichProperties.getJaeger();
        // This runner is handed to the admin server as its OstrichServerAdmin.
        adminServer = new AdminHTTPServer(environment, applicationName, serverAddress, adminPort, this,
                jaegerProperties.getEndpoint(), true);
        LOG.info("Admin http server started on ip {} port {}", serverAddress, adminPort);

        // Each interceptor wraps the definition produced by the previous one, so the tracing
        // interceptor added last is outermost and sees incoming calls before the context
        // interceptor.
        List<ServerInterceptor> globalInterceptors = Lists.newArrayList();
        globalInterceptors.add(new OstrichContextServerInterceptor());
        // add jaegertracing interceptor
        globalInterceptors.add(TracingServerInterceptor
                .newBuilder()
                .withTracer(GlobalTracer.get())
                .withVerbosity()
                .withStreaming()
                .withTracedAttributes(TracingServerInterceptor.ServerRequestAttribute.PEER_ADDRESS)
                .build());

        // forPort binds the port on all interfaces; hostAddress only decides the advertised
        // address.
        ServerBuilder<?> serverBuilder = ServerBuilder.forPort(serverPort);

        addServices(serverBuilder, globalInterceptors);
        GrpcReflectionUtils.disableStatsAndTracingModule(serverBuilder);
        // The server must be started before registration, because the job reads
        // server.getServices().
        server = serverBuilder.build().start();
        startDaemonAwaitThread();
        // These are reference-counted shared resources; stop releases them, and the released
        // fields become null.
        scheduledExecutor = SharedResourceHolder.get(GrpcUtil.TIMER_SERVICE);
        executor = SharedResourceHolder.get(GrpcUtil.SHARED_CHANNEL_EXECUTOR);
        if (!serverProperties.isDisableRegistry()) {
            // A delay of 0 registers as soon as the executor runs the job.
            startServiceRegister(0);
        }
        LOG.info("gRPC Server started, listening on ip {} port {}.", serverAddress, server.getPort());
    }

    private void addServices(ServerBuilder<?> serverBuilder, List<ServerInterceptor> globalInterceptors) {
        // bindService is called before the annotation check, so a bean skipped for a missing
        // annotation is still bound but never added.
        getBeanNamesByTypeWithAnnotation(GrpcService.class, BindableService.class).forEach(name -> {
            BindableService srv = applicationContext.getBeanFactory().getBean(name, BindableService.class);
            ServerServiceDefinition serviceDefinition = srv.bindService();
            GrpcService serviceAnn = applicationContext.findAnnotationOnBean(name, GrpcService.class);
            if (serviceAnn == null) {
                return;
            }

            // Only application services get the global interceptors.
            for (ServerInterceptor serverInterceptor : globalInterceptors) {
                serviceDefinition = ServerInterceptors.intercept(serviceDefinition, serverInterceptor);
            }
            serverBuilder.addService(serviceDefinition);
        });
        // Health and reflection services are added without interceptors, but they still appear in
        // server.getServices() and are registered like the others.
        BindableService healthService = healthStatusManager.getHealthService();
        serverBuilder.addService(healthService);
        serverBuilder.addService(ProtoReflectionService.newInstance());
    }

    @Override
    public void stop() {
        // Both the context-closed event and the admin server may call stop; only the first call
        // does the work.
        if (shutdowning) {
            return;
        }
        shutdowning = true;
        if (serviceRegisterTask != null) {
            // cancel(true) also interrupts a job that has already started.
            serviceRegisterTask.cancel(true);
        }
        // Deregistration happens before shutdown and reads the service list from the server, so it
        // needs the server object still in place.
        unregisterServices();
        if (this.server != null) {
            this.server.shutdown();
        }
        if (scheduledExecutor != null) {
            // release returns null, which clears the field so a later null check skips a second
            // release.
            scheduledExecutor = SharedResourceHolder.release(GrpcUtil.TIMER_SERVICE, scheduledExecutor);
        }
        if (executor != null) {
            executor = SharedResourceHolder.release(GrpcUtil.SHARED_CHANNEL_EXECUTOR, executor);
        }
        if (adminServer != null) {
            try {
                adminServer.stop();
            } catch (Exception e) {
                LOG.error("Stop admin http server error", e);
                // The field is cleared only when stopping fails.
                adminServer = null;
            }
        }
        LOG.info("Ostrich gRPC server stopped");
    }

    /**
     * Reports false until run has created the server and admin server, and also once the server is
     * shut down or the context stops running.
     */
    public boolean isStatusOK() {
        if (server == null || applicationContext == null || adminServer == null) {
            return false;
        }
        return !server.isShutdown() && !server.isTerminated() && applicationContext.isRunning();
    }

    @Override
    public void onApplicationEvent(@Nonnull ContextClosedEvent event) {
        stop();
    }

    /**
     * Uses a fresh agent channel, shut down after every service has been attempted.
     */
    private void unregisterServices() {
        if (server == null) {
            return;
        }
        RegistryGrpc.RegistryBlockingStub registryBlockingStub = createRegistryBlockingStub();
        List<ServerServiceDefinition> registeredServices = server.getServices();
        if (registeredServices != null) {
            registeredServices.forEach(serviceDefinition -> unregisterService(registryBlockingStub,
                    serviceDefinition.getServiceDescriptor().getName()));
        }
        ((ManagedChannel) registryBlockingStub.getChannel()).shutdown();
    }

    /**
     * The 3-second deadline is fixed when the stub is built, so callers here set their own
     * per-call deadline.
     */
    private RegistryGrpc.RegistryBlockingStub createRegistryBlockingStub() {
        OstrichSpringBootProperties.OstrichSpringBootAgentProperties agentProperties = ostrichProperties.getAgent();
        ManagedChannel agentChannel = ManagedChannelBuilder
                .forAddress(agentProperties.getAddress(), agentProperties.getPort())
                .usePlaintext()
                .build();
        return RegistryGrpc.newBlockingStub(agentChannel)
                .withDeadlineAfter(3, TimeUnit.SECONDS);
    }

    private void unregisterService(RegistryGrpc.RegistryBlockingStub registryBlockingStub, String serviceName) {
        // The health status is cleared even if the registry call fails or times out.
        healthStatusManager.clearStatus(serviceName);
        if (registryBlockingStub != null) {
            // Uses the same "<service>/<ip:port>" id format as registration.
            String serviceId = serviceName + "/" + instanceInfo.getId();
            try {
                DeregisterResponse response = registryBlockingStub
                        .withDeadlineAfter(1, TimeUnit.SECONDS)
                        .deregister(DeregisterRequest.newBuilder().setServiceId(serviceId).build());
                if (!response.getSuccess()) {
                    LOG.error("Deregister service {} failure", serviceId);
                }
            } catch (StatusRuntimeException e) {
                // Errors are only logged, so the remaining services still get deregistered.
                LOG.error("Deregister service {} error", serviceId, e);
            }
        }
    }

    /**
     * Keep server running.
     */
    private void startDaemonAwaitThread() {
        // awaitTermination blocks until the server terminates. Because the thread is non-daemon,
        // it keeps the JVM alive after run returns.
        Thread awaitThread = new Thread(() -> {
            try {
                server.awaitTermination();
            } catch (InterruptedException e) {
                LOG.warn("gRPC server1 stopped.", e);
                Thread.currentThread().interrupt();
            }
        });
        awaitThread.setDaemon(false);
        awaitThread.start();
    }

    private <T> Stream<String> getBeanNamesByTypeWithAnnotation(Class<? extends Annotation> annotationType,
                                                                Class<T> beanType) {
        // A bean qualifies if Spring finds the annotation on it, or if its definition source is
        // annotation metadata carrying it, as with @Bean factory methods.
        return Stream.of(applicationContext.getBeanNamesForType(beanType))
                .filter(name -> {
                    BeanDefinition beanDefinition = applicationContext.getBeanFactory().getBeanDefinition(name);
                    Map<String, Object> beansWithAnnotation = applicationContext.getBeansWithAnnotation(annotationType);
                    if (beansWithAnnotation.containsKey(name)) {
                        return true;
                    }
                    if (beanDefinition.getSource() instanceof AnnotatedTypeMetadata) {
                        return ((AnnotatedTypeMetadata) beanDefinition.getSource())
                                .isAnnotated(annotationType.getName());
                    }
                    return false;
                });
    }

    /**
     * Trigger register services after delay seconds.
     *
     * @param delay delay seconds
     */
    private void startServiceRegister(int delay) {
        // Cancels any job still waiting, so at most one registration is pending.
        if (serviceRegisterTask != null && !serviceRegisterTask.isCancelled() && !serviceRegisterTask.isDone()) {
            serviceRegisterTask.cancel(true);
        }
        // The timer thread only hands off the blocking RPCs to the shared executor.
        // LogExceptionRunnable logs anything the job throws.
        serviceRegisterTask = scheduledExecutor.schedule(() -> executor.execute(new LogExceptionRunnable(new ServiceRegisterJob())),
                delay, TimeUnit.SECONDS);
    }

    private class ServiceRegisterJob implements Runnable {
        @Override
        public void run() {
            // A new channel per run, closed in finally whether registration succeeds or not.
            RegistryGrpc.RegistryBlockingStub registryBlockingStub = createRegistryBlockingStub();
            try {
                server.getServices()
                        .forEach(serviceDefinition ->
                                registerService(registryBlockingStub, serviceDefinition.getServiceDescriptor()));
                // The first failing service aborts the loop. The 3-second retry then registers
                // every service again, including those already accepted.
                startServiceRegister(180);
            } catch (Exception ex) {
                startServiceRegister(3);
                LOG.error("Service register error", ex);
            } finally {
                ((ManagedChannel) registryBlockingStub.getChannel()).shutdown();
            }
        }

        private void registerService(RegistryGrpc.RegistryBlockingStub registryBlockingStub, @Nonnull ServiceDescriptor serviceDescriptor) {
            String serviceName = serviceDescriptor.getName();
            // Locally the service is SERVING while the registry request reports UNKNOWN.
            healthStatusManager.setStatus(serviceName, HealthCheckResponse.ServingStatus.SERVING);
            RegisterRequest registerRequest = RegisterRequest.newBuilder()
                    .setServiceInfo(ServiceInfo.newBuilder()
                            .setId(serviceName + "/" + instanceInfo.getId())
                            .setInstance(instanceInfo)
                            .setKind(ServiceKind.newBuilder().setName(serviceName).build())
                            .setStatus(HealthCheckResponse.ServingStatus.UNKNOWN)
                            .addAllFileDescriptorProto(generateFileDescriptors(serviceDescriptor))
                            .build())
                    .build();
            // A 2-second deadline per call replaces the stub's creation-time deadline.
            RegisterResponse registerResponse = registryBlockingStub.withDeadlineAfter(2, TimeUnit.SECONDS).register(registerRequest);
            LOG.info("Service instance {} is registered", registerResponse.getServiceInfo().getId());
        }

        /**
         * Breadth-first walk over imports. If a.proto imports b.proto and c.proto, and b imports
         * c, the result is [a, b, c] with c only once. A service whose schema descriptor is not a
         * ProtoFileDescriptorSupplier yields an empty list.
         */
        private Iterable<String> generateFileDescriptors(ServiceDescriptor serviceDescriptor) {
            // The service's own proto file comes first, followed by all of its transitive dependencies,
            // each encoded as a base64 FileDescriptorProto.
            List<String> serviceFileDescriptors = new ArrayList<>();
            Queue<Descriptors.FileDescriptor> fileDescriptorsToProcess = new ArrayDeque<>();
            Set<String> seenFiles = new HashSet<>();
            if (serviceDescriptor.getSchemaDescriptor() instanceof ProtoFileDescriptorSupplier) {
                Descriptors.FileDescriptor fileDescriptor = ((ProtoFileDescriptorSupplier) serviceDescriptor.getSchemaDescriptor()).getFileDescriptor();
                serviceFileDescriptors.add(toProtoByteString(fileDescriptor));
                seenFiles.add(fileDescriptor.getName());
                fileDescriptorsToProcess.add(fileDescriptor);
            }
            while (!fileDescriptorsToProcess.isEmpty()) {
                Descriptors.FileDescriptor currentFd = fileDescriptorsToProcess.remove();
                for (Descriptors.FileDescriptor dependencyFd : currentFd.getDependencies()) {
                    if (!seenFiles.contains(dependencyFd.getName())) {
                        serviceFileDescriptors.add(toProtoByteString(dependencyFd));
                        seenFiles.add(dependencyFd.getName());
                        fileDescriptorsToProcess.add(dependencyFd);
                    }
                }
            }
            return serviceFileDescriptors;
        }

        private String toProtoByteString(Descriptors.FileDescriptor fileDescriptor) {
            DescriptorProtos.FileDescriptorProto fileDescriptorProto = fileDescriptor.toProto();
            // Base64 output is pure ASCII, so decoding it as ISO-8859-1 turns the bytes into a
            // String without loss.
            return new String(Base64.getEncoder().encode(fileDescriptorProto.toByteArray()), StandardCharsets.ISO_8859_1);
        }
    }


}
