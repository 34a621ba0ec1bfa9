// Stands in for the Cloud Logging API's sink configuration (gRPC google.logging.v2.ConfigServiceV2 GetSink and
// CreateSink at logging.googleapis.com). Each sink is kept as DATA_DIR/logging/PROJECT/sinks/NAME.json.
package org.zennoren.stubs.services.google;

import com.google.logging.v2.CreateSinkRequest;
import com.google.logging.v2.GetSinkRequest;
import com.google.logging.v2.LogSink;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;
import org.zennoren.stubs.services.StandIn;
import org.zennoren.stubs.services.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CloudLogging implements StandIn {
    private static final String SERVICE = "google.logging.v2.ConfigServiceV2";

    @Override
    public void register(StandInServer server) {
        ServerServiceDefinition sinks = ServerServiceDefinition.builder(SERVICE)
                .addMethod(method("GetSink", GetSinkRequest.getDefaultInstance()), ServerCalls.asyncUnaryCall(
                        (GetSinkRequest request, StreamObserver<LogSink> response) -> answer(response, () -> {
                            Path file = file(server, request.getSinkName().replaceFirst("/sinks/", "/"));
                            if (!Files.exists(file)) {
                                throw Status.NOT_FOUND.withDescription("Sink " + request.getSinkName() + " does not exist").asException();
                            }
                            LogSink.Builder sink = LogSink.newBuilder();
                            JsonFormat.parser().merge(Files.readString(file), sink);
                            return sink.build();
                        })))
                .addMethod(method("CreateSink", CreateSinkRequest.getDefaultInstance()), ServerCalls.asyncUnaryCall(
                        (CreateSinkRequest request, StreamObserver<LogSink> response) -> answer(response, () -> {
                            Path file = file(server, request.getParent() + "/" + request.getSink().getName());
                            if (Files.exists(file)) {
                                throw Status.ALREADY_EXISTS.withDescription("Sink " + request.getSink().getName() + " already exists").asException();
                            }
                            LogSink sink = request.getSink().toBuilder()
                                    .setWriterIdentity("serviceAccount:sink-writer@" + request.getParent().split("/")[1] + ".iam.gserviceaccount.com")
                                    .build();
                            Files.createDirectories(file.getParent());
                            Files.writeString(file, JsonFormat.printer().print(sink));
                            return sink;
                        })))
                .build();
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, A> ServerCall.Listener<Q> interceptCall(ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
                if (server.validToken(headers.get(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)))) {
                    return next.startCall(call, headers);
                }
                call.close(Status.UNAUTHENTICATED.withDescription("Request is missing a valid access token"), new Metadata());
                return new ServerCall.Listener<>() {
                };
            }
        };
        server.handleGrpc("logging.googleapis.com", () -> ServerInterceptors.intercept(sinks, auth));
    }

    private static <Q extends Message> MethodDescriptor<Q, LogSink> method(String name, Q request) {
        return MethodDescriptor.<Q, LogSink>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(LogSink.getDefaultInstance()))
                .build();
    }

    // "projects/P/NAME" -> DATA_DIR/logging/P/sinks/NAME.json
    private static Path file(StandInServer server, String name) {
        String[] parts = name.split("/");
        return server.dataDir().resolve("logging").resolve(parts[1]).resolve("sinks").resolve(parts[2] + ".json");
    }

    private interface Call {
        LogSink run() throws Exception;
    }

    private static void answer(StreamObserver<LogSink> response, Call call) {
        try {
            response.onNext(call.run());
            response.onCompleted();
        } catch (IOException e) {
            response.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
        } catch (Exception e) {
            response.onError(e);
        }
    }
}
