/*
 * Example unary Greeter service that logs the name and replies with "Hello " followed by it; the
 * auto-configuration serves @GrpcService beans like this one.
 */
package com.bellavo.ostrich.example;

import com.bellavo.ostrich.springboot.annotations.GrpcService;

import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GrpcService
public class GreeterService extends GreeterGrpc.GreeterImplBase {
    private static final Logger LOG = LoggerFactory.getLogger(GreeterService.class);

    @Override
    public void sayHello(HelloRequest request, StreamObserver<HelloReply> responseObserver) {
        LOG.info("SayHello {}", request.getName());
        // The single reply must come before onCompleted to end the unary call; e.g. the name "Ann"
        // returns "Hello Ann".
        responseObserver.onNext(HelloReply.newBuilder().setMessage("Hello " + request.getName()).build());
        responseObserver.onCompleted();
    }
}
