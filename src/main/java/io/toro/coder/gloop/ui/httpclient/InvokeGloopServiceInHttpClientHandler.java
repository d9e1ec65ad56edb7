/*
 * Turns a selected .gloop service file into a prepared HTTP client request aimed at a configured
 * Integrate instance. generateRequest checks the selection and fetches the instance store, then
 * the file-based generateHttpRequest looks up the instance that owns the file's path. A UI job
 * parses the service and loads referenced input models; on success the request gets its name and
 * session-auth placeholders. Control then passes to one of two builders: a POST to an invoke URL
 * with form fields, or a request built from the service's declared methods and paths with query,
 * path and body data.
 */
package io.toro.coder.gloop.ui.httpclient;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.CoderGloopResolver;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.HttpRequest.HttpMethod;
import io.toro.coder.httpclient.request.auth.AbstractAuth.AuthType;
import io.toro.coder.httpclient.request.body.AbstractHttpBody.BodyType;
import io.toro.coder.httpclient.request.body.FormDataBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.request.pair.NameValuePair.PairType;
import io.toro.coder.httpclient.ui.request.HttpRequestUtil;
import io.toro.coder.httpclient.ui.view.AbstractInvokeInHttpClientHandler;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.text.DocumentReader;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopByteArray;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.gloop.service.AbstractGloopService;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class InvokeGloopServiceInHttpClientHandler extends AbstractInvokeInHttpClientHandler {

    /**
     * Model reference name treated as an uploaded file: such models are left out of JSON form
     * fields, and as an ad hoc body they make binary available.
     */
    private static final String FILE_TYPE = "io.toro.integrate.http.MultipartFile";

    @Override
    protected boolean generateRequest(ExecutionEvent event, Supplier<HttpRequest> requestSupplier) {
        // Returns false unless the first selected element is a file with the "gloop" extension;
        // the request supplier is only called after both checks pass.
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        if (!(selection.getFirstElement() instanceof IFile)) {
            return false;
        }

        IFile file = (IFile) selection.getFirstElement();
        if (!"gloop".equals(file.getFileExtension())) {
            return false;
        }

        IWorkbenchWindow workbenchWindow = HandlerUtil.getActiveWorkbenchWindow(event);
        IntegrateInstanceStore integrateInstanceStore =
            workbenchWindow.getService(IntegrateInstanceStore.class);
        return generateHttpRequest(file, requestSupplier.get(), integrateInstanceStore);
    }

    public static boolean generateHttpRequest(IFile file, HttpRequest request,
                                              IntegrateInstanceStore integrateInstanceStore) {

        // The resolver is built from the file before the job starts so the job can load referenced
        // input models against it.
        GloopResolver gloopResolver = CoderGloopResolver.from(file);
        Optional<IntegrateInstance> instance = integrateInstanceStore
            .getInstanceByLocation(file.getFullPath().toString());
        // Without an instance mapped to the file's full path there is no base URL, so nothing is
        // built and the job never runs.
        if (!instance.isPresent()) {
            return false;
        }

        // Parse and I/O errors are reported through StatusManager (shown and logged) instead of
        // being thrown, so the caller only sees a null result for cancellation or failure.
        CoderJob<AbstractGloopService> job = AbstractCoderJob.createJob((monitor) -> {
            try (DocumentReader reader = DocumentReader.read(file)) {
                if (monitor.isCanceled()) {
                    return null;
                }
                AbstractGloopService gloopService = AbstractGloopService.unmarshall(reader
                    .getDocument().get());
                // The parsed name is replaced with the file's namespace, which later becomes the
                // request name and the last segment of the invoke URL.
                gloopService.setName(CoderResourceUtil.getNamespace(file));

                // One progress unit per top-level input property, e.g. three properties give three
                // ticks.
                SubMonitor progress = SubMonitor.convert(monitor, "Resolving input properties",
                    gloopService.getInput().getGloopProperties().size());
                for (GloopObject<?> gloopObject : gloopService.getInput().getGloopProperties()) {
                    if (progress.isCanceled()) {
                        break;
                    }

                    if (gloopObject instanceof GloopModel) {
                        GloopModel model = (GloopModel) gloopObject;
                        // Only top-level references that are not yet loaded are resolved; nested
                        // properties inside models are not walked here.
                        if (model.isReference() && !model.isReferenceModelLoaded()) {
                            model.resolveModel(gloopResolver);
                        }
                    }
                    progress.worked(1);
                }

                return gloopService;
            } catch (CoreException e) {
                StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
            } catch (GloopException e) {
                StatusManager.getManager().handle(
                    ExceptionUtil.toStatus("Failed to parse Gloop service file", e),
                    StatusManager.SHOW | StatusManager.LOG);
            }
            return null;
        });
        CoderUIJobRunner.getInstance().runUIJob("Retrieving Gloop service file", null, job, true);

        // Results are applied only when the job was not cancelled and produced a service.
        if (!job.isCanceled() && job.getResult() != null) {
            request.setName(job.getResult().getName());
            request.setAuthType(AuthType.INTEGRATE_SESSION);
            // Username and password get the same placeholder built from the instance name, e.g. an
            // instance named dev gives [[dev.activeUser]] and a session id of
            // [[dev.currentSessionId]].
            request.getBasicAuth().setUsername(String.format("[[%s.activeUser]]", instance.get().getName()));
            request.getBasicAuth().setPassword(String.format("[[%s.activeUser]]", instance.get().getName()));
            request.getIntegrateSessionAuth()
                .setSessionId(String.format("[[%s.currentSessionId]]", instance.get().getName()));
            return generateHttpRequest(job.getResult(), request, instance.get(),
                CoderResourceUtil.getIntegratePackageName(file.getFullPath()));
        }

        return false;
    }

    public static boolean generateHttpRequest(AbstractGloopService gloopService, HttpRequest request,
                                              IntegrateInstance instance, String packageName) {
        // The declared-route form is used only when the service declares both methods and paths; a
        // service with methods but no paths still gets the invoke URL.
        if (!gloopService.getMethods().isEmpty() && !gloopService.getPaths().isEmpty()) {
            return generateAdHocRequest(gloopService, request, instance);
        } else {
            return generateInvokeUrlRequest(gloopService, request, instance, packageName);
        }
    }

    private static boolean generateInvokeUrlRequest(AbstractGloopService gloopService,
                                                    HttpRequest request, IntegrateInstance instance,
                                                    String packageName) {
        // Path segments in order: invoke, the package name, gloop, then the service name set from
        // the namespace.
        CoderURIBuilder builder = CoderURIBuilder.make()
            .instance(instance)
            .paths("invoke", packageName, "gloop", gloopService.getName());
        request.setHttpMethod(HttpMethod.POST);
        request.setUrl(builder.build().toString());

        request.setBodyType(BodyType.FORM_DATA);
        FormDataBody formDataBody = request.getFormDataBody();
        // Helper-built form fields for the input come first; model properties are then appended as
        // JSON text fields carrying their comments.
        formDataBody.getData().addAll(GloopRequestUtil.getFormData(gloopService.getInput()));
        for (GloopObject<?> gloopObject : gloopService.getInput().getGloopProperties()) {
            // send models as json
            if (gloopObject instanceof GloopModel) {
                GloopModel gloopModel = (GloopModel) gloopObject;

                // ignore file types
                if (FILE_TYPE.equals(gloopModel.getReference())) {
                    continue;
                }

                String value = gloopModel.asJson(true, false);
                NameValuePair nameValuePair = new NameValuePair(gloopObject.getName(), value, PairType.FORM);
                nameValuePair.setDescription(gloopObject.getComments());
                formDataBody.getData().add(nameValuePair);
            }
        }
        // Both format fields are fixed to json and come after every input field.
        formDataBody.getData()
            .add(new NameValuePair("requestDataFormat", "json", PairType.FORM));
        formDataBody.getData()
            .add(new NameValuePair("dataFormat", "json", PairType.FORM));

        // This path has no failure case and returns true once the request is filled.
        return true;
    }

    private static boolean generateAdHocRequest(AbstractGloopService gloopService, HttpRequest request,
                                                IntegrateInstance integrateInstance) {

        // valueOf throws for a method name that HttpMethod lacks; the LinkedHashSet keeps
        // declaration order so the fallback below picks the first declared method, and the
        // caller's non-empty check makes that iterator call safe.
        Set<HttpMethod> httpMethods = gloopService.getMethodsAsStrings().stream()
            .map(HttpMethod::valueOf)
            .collect(Collectors.toCollection(() -> new LinkedHashSet<>()));
        // Preference is POST, then PUT, then the first declared: [GET, PUT] gives PUT, [GET,
        // DELETE] gives GET.
        if (httpMethods.contains(HttpMethod.POST)) {
            request.setHttpMethod(HttpMethod.POST);
        } else if (httpMethods.contains(HttpMethod.PUT)) {
            request.setHttpMethod(HttpMethod.PUT);
        } else {
            request.setHttpMethod(httpMethods.iterator().next());
        }

        // Only the first declared path is used, both for the URL and as the source of path
        // parameters.
        String firstPath = gloopService.getPaths().get(0);
        request.getParameters().addAll(HttpRequestUtil.getPathParameters(firstPath));
        // Names are captured before query pairs are added, so later query parameters can never be
        // mistaken for path parameters.
        Set<String> pathParameters = request.getParameters().stream()
            .map(NameValuePair::getName)
            .collect(Collectors.toSet());

        // URL is the instance base, then "api", then the first path.
        CoderURIBuilder builder = CoderURIBuilder.make()
            .instance(integrateInstance)
            .path("api")
            .path(firstPath);

        // A null or blank body parameter becomes an empty string so the equals and isBlank checks
        // below need no null handling.
        String bodyParameter = StringUtils.defaultIfBlank(gloopService.getBodyParameter(), "");

        // write all query parameters
        GloopModel gloopModel = gloopService.getInput();
        for (GloopObject<?> gloopObject : gloopModel.getGloopProperties()) {
            // for path parameters
            if (pathParameters.contains(gloopObject.getName())) {
                // The existing path pair with the same name gets the property's default value
                // (empty when null) and its comments.
                request.getParameters().stream()
                    .filter(pair -> Objects.equals(gloopObject.getName(), pair.getName()))
                    .findFirst()
                    .ifPresent(pair -> {
                        pair.setValue(gloopObject.getRawDefaultValue() == null ? ""
                            : String.valueOf(gloopObject.getRawDefaultValue()));
                        pair.setDescription(gloopObject.getComments());
                    });
            } else {
                 // one property is the body
                if (bodyParameter.equals(gloopObject.getName())) {
                    continue;
                }
                // nested properties are not possible to write as one property for a query parameter
                if (gloopObject instanceof GloopModel) {
                    continue;
                }
                // gloop byte arrays ignored
                if (gloopObject instanceof GloopByteArray) {
                    continue;
                }
                if (gloopObject.isArray()) {
                    continue;
                }
                // The same string goes into the URL query and a QUERY pair, e.g. a property limit
                // with default 10 yields limit=10 in both.
                String queryValue = gloopObject.getRawDefaultValue() == null ? ""
                    : String.valueOf(gloopObject.getRawDefaultValue());
                builder.param(gloopObject.getName(), queryValue);
                NameValuePair param = new NameValuePair(gloopObject.getName(),
                    gloopObject.getRawDefaultValue() == null ? ""
                        : String.valueOf(gloopObject.getRawDefaultValue()),
                    PairType.QUERY);
                param.setDescription(gloopObject.getComments());
                request.getParameters().add(param);
            }
        }
        // keep the path placeholders unescaped
        request.setUrl(builder.build().toString()
            .replace("%7B", "{").replace("%7D", "}"));

        // Stays empty when no body applies, which leaves all body-filling blocks below inactive.
        Set<BodyType> availableBodyTypes = new HashSet<>();
        GloopObject<?> bodyObject = null;
        // The body object is looked up only if the named property exists; the lookup key appends
        // "$Gloop" to the name and the result is cast to GloopObject.
        if (!StringUtils.isBlank(bodyParameter) && gloopModel.hasProperty(bodyParameter)) {
            bodyObject = (GloopObject<?>) gloopModel.get(bodyParameter + "$Gloop");
        }

        // only add a body for method that can have one
        if (!Collections.disjoint(httpMethods, HttpMethod.METHOD_WITH_BODY) && bodyObject != null) {
            // all types can be set as raw text
            availableBodyTypes.add(BodyType.RAW_TEXT);

            // check which values can be translated back to what data type
            if (bodyObject instanceof GloopModel) {
                // Which body types are allowed depends on the model's direct properties, checked
                // one level deep.
                GloopModel bodyModel = (GloopModel) bodyObject;

                // check for a file type
                if (!FILE_TYPE.equals(bodyModel.getReference())) {
                    // form data can't hold nested models other than files
                    if (bodyModel.getGloopProperties().stream()
                        .noneMatch(p -> p instanceof GloopModel && !FILE_TYPE.equals(((GloopModel) p)
                            .getReference()))) {
                        // Example: properties {name: string, upload: MultipartFile} allow form
                        // data but not url-encoded, since the file model is still a nested model.
                        availableBodyTypes.add(BodyType.FORM_DATA);
                    }

                    // url-encoded forms can't hold nested models
                    if (bodyModel.getGloopProperties().stream()
                        .noneMatch(p -> p instanceof GloopModel)) {
                        availableBodyTypes.add(BodyType.FORM_URLENCODED);
                    }
                } else {
                    // a file body is sent as binary
                    availableBodyTypes.add(BodyType.BINARY);
                }
            }

            // A plain object property whose class name is among the helper's file types can also
            // be uploaded as binary.
            if (bodyObject instanceof GloopObjectObject) {
                GloopObjectObject gloopObjectObject = (GloopObjectObject) bodyObject;
                // support uploading files through binary
                if (GloopRequestUtil.FILE_TYPES.contains(gloopObjectObject.getObjectClassName())) {
                    availableBodyTypes.add(BodyType.BINARY);
                }
            }

            // Default body type preference is form data, then binary, then raw text; url-encoded
            // is never chosen here even when available.
            if (availableBodyTypes.contains(BodyType.FORM_DATA)) {
                request.setBodyType(BodyType.FORM_DATA);
            } else if (availableBodyTypes.contains(BodyType.BINARY)) {
                request.setBodyType(BodyType.BINARY);
            } else {
                request.setBodyType(BodyType.RAW_TEXT);
            }
        }

        // Every available body is filled, not only the selected one; the casts hold because form
        // data and url-encoded are only added when the body object is a GloopModel.
        if (availableBodyTypes.contains(BodyType.FORM_DATA)) {
            request.getFormDataBody().getData()
                .addAll(GloopRequestUtil.getFormData((GloopModel) bodyObject));
        }

        if (availableBodyTypes.contains(BodyType.FORM_URLENCODED)) {
            request.getFormUrlEncodedBody().getData()
                .addAll(GloopRequestUtil.getFormUrlEncodedData((GloopModel) bodyObject));
        }

        // Raw text gets JSON content only for a model body; any other body just sets the raw type
        // with no text.
        if (availableBodyTypes.contains(BodyType.RAW_TEXT)) {
            RawTextBody rawTextBody = request.getRawTextBody();
            if (bodyObject instanceof GloopModel) {
                rawTextBody.setRawText(bodyObject.asJson(true, false));
                rawTextBody.setType(RawTextBody.Type.JSON);
            } else {
                rawTextBody.setType(RawTextBody.Type.RAW);
            }
        }

        // Returns true even when no body type applied, e.g. a GET-only service.
        return true;
    }
}
