/*
 * Generates one Spring FactoryBean source file for each distinct type of a field annotated with
 * OstrichStub, during annotation processing. The field's type name is split into a gRPC outer
 * class and its nested stub class. The generated bean opens a channel from ManagedChannelFactory
 * keyed by the outer class's SERVICE_NAME, and builds the stub with the factory method that
 * matches the stub's suffix. It releases the channel when Spring destroys the bean. A set shared
 * within one processing round stops two fields of the same stub type from writing the same file
 * twice.
 */
package com.bellavo.ostrich.springboot.client;

import com.bellavo.ostrich.springboot.annotations.OstrichStub;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@SupportedAnnotationTypes("com.bellavo.ostrich.springboot.annotations.OstrichStub")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class OstrichStubProcessor extends AbstractProcessor {
    /**
     * Text fragments reused for every generated method; the four-space indent matches the class
     * body they are spliced into.
     */
    public static final String OVERRIDE = "    @Override\n";
    public static final String METHOD_END = "    }\n";
    private static final String STUB_GENERATED_PACKAGE_NAME = "com.bellavo.ostrich.generated.stubs";

    /**
     * processedStub is new on every call, so duplicates are only skipped within one round;
     * returning true claims the annotation for this processor.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(OstrichStub.class);
        Set<VariableElement> fields = ElementFilter.fieldsIn(elements);
        Set<String> processedStub = new HashSet<>();
        for (VariableElement field : fields) {
            processElement(field, processedStub);
        }
        return true;
    }

    /**
     * 处理每一个stub field
     *
     * @param field         field
     * @param processedStub processed stub
     */
    private void processElement(VariableElement field, Set<String> processedStub) {
        // For a nested stub this is the dotted qualified name, e.g.
        // "com.x.FooGrpc.FooBlockingStub"; the string parsing below depends on that form.
        String stubFullClassName = field.asType().toString();
        // Filer refuses to create the same source file twice in a run, so a second field of an
        // already written stub type must stop here.
        if (processedStub.contains(stubFullClassName)) {
            return;
        }
        try {
            // Worked example for "com.x.FooGrpc.FooBlockingStub": stubClassName "FooBlockingStub",
            // factoryBeanClassName "com_x_FooGrpc_FooBlockingStubFactoryBean", grpcFullClassName
            // "com.x.FooGrpc" (length minus stub name minus the dot), grpcClassName "FooGrpc".
            String stubClassName = stubFullClassName.substring(stubFullClassName.lastIndexOf('.') + 1);
            String factoryBeanClassName = StringUtils.replace(stubFullClassName, ".", "_") + "FactoryBean";
            String grpcFullClassName = stubFullClassName.substring(0, stubFullClassName.length() - stubClassName.length() - 1);
            String grpcClassName = grpcFullClassName.substring(grpcFullClassName.lastIndexOf('.') + 1);
            // Flattening every dot into "_" gives each stub type a distinct class name inside the
            // single generated package.
            JavaFileObject factoryBeanFile = processingEnv.getFiler().createSourceFile(STUB_GENERATED_PACKAGE_NAME + "." + factoryBeanClassName);
            try (OutputStreamWriter writer = new OutputStreamWriter(factoryBeanFile.openOutputStream(), StandardCharsets.UTF_8)) {
                // isSingleton returns true in the generated class, so Spring normally calls
                // getObject once; the channel it keeps in a field is the one destroy later hands
                // back to the factory.
                writer.write("" +
                        "package " + STUB_GENERATED_PACKAGE_NAME + ";\n" +
                        "\n" +
                        "import com.bellavo.ostrich.sdk.client.ManagedChannelFactory;\n" +
                        "import io.grpc.ManagedChannel;\n" +
                        "import " + grpcFullClassName + ";\n" +
                        "import org.springframework.beans.factory.DisposableBean;\n" +
                        "import org.springframework.beans.factory.FactoryBean;\n" +
                        "import org.springframework.beans.factory.annotation.Autowired;\n" +
                        "import org.springframework.stereotype.Component;\n" +
                        "@Component\n" +
                        "public class " + factoryBeanClassName + " implements FactoryBean<" + grpcClassName + "." + stubClassName + ">, DisposableBean {\n" +
                        "    @Autowired\n" +
                        "    private ManagedChannelFactory managedChannelFactory;\n" +
                        "\n" +
                        "    private ManagedChannel managedChannel;\n" +
                        "\n" +
                        OVERRIDE +
                        "    public " + grpcClassName + "." + stubClassName + " getObject() throws Exception {\n" +
                        "        managedChannel = managedChannelFactory.create(" + grpcClassName + ".SERVICE_NAME);\n" +
                        "        return " + grpcClassName + "." + getCreateMethod(stubClassName) + "(managedChannel);\n" +
                        METHOD_END +
                        "\n" +
                        OVERRIDE +
                        "    public boolean isSingleton() {\n" +
                        "        return true;\n" +
                        METHOD_END +
                        "\n" +
                        OVERRIDE +
                        "    public Class<?> getObjectType() {\n" +
                        "        return " + grpcClassName + "." + stubClassName + ".class;\n" +
                        METHOD_END +
                        "\n" +
                        OVERRIDE +
                        "    public void destroy() throws Exception {\n" +
                        "        if (managedChannel != null) {\n" +
                        "            managedChannelFactory.releaseChannel(" + grpcClassName + ".SERVICE_NAME, managedChannel);\n" +
                        "        }\n" +
                        METHOD_END +
                        "}");
                // The type is recorded only after a successful write. If an IOException occurs, a
                // later field of the same type will try again.
                processedStub.add(stubFullClassName);
            }
        } catch (IOException e) {
            // Reporting at ERROR level makes the compilation fail, and the full stack trace is
            // embedded in the message.
            processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "Process grpc stub [" + stubFullClassName +
                    "] error:\n" + ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Picks the generated gRPC factory method by suffix: "FooBlockingStub" gives newBlockingStub,
     * "FooFutureStub" gives newFutureStub, and any other name such as "FooStub" falls through to
     * newStub.
     */
    private String getCreateMethod(String stubClassName) {
        if (stubClassName.endsWith("BlockingStub")) {
            return "newBlockingStub";
        } else if (stubClassName.endsWith("FutureStub")) {
            return "newFutureStub";
        } else {
            return "newStub";
        }
    }
}
