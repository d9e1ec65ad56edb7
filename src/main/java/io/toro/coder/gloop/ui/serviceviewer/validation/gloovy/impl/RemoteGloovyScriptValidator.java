/*
 * Validates a Gloovy script by posting the document's whole text to an Integrate instance's
 * compileGloovy command and turning the reply into statuses. Edits reach documentChanged through a
 * delayed listener. In AUTO mode each edit cancels the current job and schedules a new
 * ValidationJob. All jobs run under one mutex rule owned by this validator, so they never overlap.
 * A 412 reply becomes a single error status carrying the payload's position, and any other reply
 * clears the problems. validationDone replaces the stored statuses in place and passes the result
 * to every listener.
 */
package io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidationStatus;
import io.toro.coder.gloop.ui.serviceviewer.validation.gloovy.GloovyScriptValidator;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.ui.text.DelayedDocumentListener;
import io.toro.coder.ui.util.DocumentListener;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

public class RemoteGloovyScriptValidator implements GloovyScriptValidator {
    private IDocument document;
    private IDocumentListener docListener;
    private CoderHttpService httpService;
    private IntegrateInstance integrateInstance;
    private MutexSchedulingRule validationRule;
    /**
     * Only the most recently scheduled job is kept; cancelJob marks it canceled and forgets it.
     */
    private AbstractCoderJob<Void> validationJob;

    /**
     * One remote compile. It reads the document, integrateInstance and integratePackageName when
     * it runs, so the setters affect the next run rather than the one already scheduled.
     */
    private class ValidationJob extends FutureCoderJob<Void> {
        public ValidationJob() {
            // Every ValidationJob of this validator shares this rule, which serializes them.
            setSchedulingRule(validationRule);
        }

        @Override
        public Void executeJob(IProgressMonitor monitor) throws Exception {
            CompletableFuture<CoderHttpResponse<GloovyValidationApiResponse>> future = httpService
                    .from(integrateInstance)
                    .post()
                    .bodyString(document.get())
                    .url(s -> s.withCoderApi().paths("command", integratePackageName, "gloop", "compileGloovy"))
                    .executeAsync(GloovyValidationApiResponse.class);
            // The future is handed to the base job before this thread blocks on get().
            setFuture(future);
            CoderHttpResponse<GloovyValidationApiResponse> response = future.get();
            // Only status 412 is read as a compile failure; every other status code, success or
            // not, produces an empty status list.
            if (response.getStatus() == 412) {
                GloovyValidationApiResponse apiResponse = response.getContent();
                // Never null: a missing or mistyped payload yields a default payload, giving -1
                // for line and columns.
                GloovyValidationPayload payload = apiResponse.getGloovyValidationPayload();
                validationDone(Collections
                        .singletonList(new GloovyScriptValidationStatus(IStatus.ERROR, apiResponse.getMessage(),
                                                                        payload.lineNumber, payload.startCol, payload.endCol)));
            } else {
                validationDone(Collections.emptyList());
            }
            return null;
        }
    }

    /**
     * Starts in AUTO, so edits trigger validation as soon as a document is attached.
     */
    private ValidationMode mode = ValidationMode.AUTO;
    private String integratePackageName;
    /**
     * Listeners are called in registration order, and adding the same listener twice keeps only
     * one entry.
     */
    private Set<Consumer<List<GloovyScriptValidationStatus>>> validationListeners;
    /**
     * getStatuses hands out this live list, so readers see it cleared and refilled after each run.
     * Copy-on-write lets them iterate it while the job thread rewrites it.
     */
    private List<GloovyScriptValidationStatus> statuses;

    public RemoteGloovyScriptValidator(CoderHttpService httpService, IntegrateInstance integrateInstance,
                                       String integratePackageName) {
        this.httpService = httpService;
        this.integrateInstance = integrateInstance;
        this.integratePackageName = integratePackageName;
        this.validationRule = new MutexSchedulingRule(this);
        this.validationListeners = new LinkedHashSet<>();
        this.statuses = new CopyOnWriteArrayList<>();
        // Edits are forwarded only after a delay of 1000. The cast picks the DocumentListener
        // functional interface for the method reference.
        this.docListener = new DelayedDocumentListener(1000, (DocumentListener)this::documentChanged);
    }

    @Override
    public void setDocument(IDocument document) {
        // Detaches from the previous document so that its edits stop triggering validation;
        // passing null only detaches.
        if (this.document != null) {
            this.document.removeDocumentListener(docListener);
        }
        this.document = document;
        if (this.document != null) {
            this.document.addDocumentListener(docListener);
        }
    }

    @Override
    public void validate() {
        // Runs regardless of mode. Any pending job is marked canceled before a fresh one is
        // scheduled.
        cancelJob();
        scheduleJob();

    }

    @Override
    public ValidationMode getValidationMode() {
        return mode;
    }

    @Override
    public void setValidationMode(ValidationMode mode) {
        // Switching from MANUAL to AUTO validates at once. Switching to MANUAL, or setting the
        // current mode again, only stores the value.
        if (this.mode != mode && mode == ValidationMode.AUTO) {
            validate();
        }
        this.mode = mode;
    }

    @Override
    public List<GloovyScriptValidationStatus> getStatuses() {
        return statuses;
    }

    @Override
    public void addValidationListener(Consumer<List<GloovyScriptValidationStatus>> listener) {
        validationListeners.add(listener);
    }

    @Override
    public void removeValidationListener(Consumer<List<GloovyScriptValidationStatus>> listener) {
        validationListeners.remove(listener);
    }

    public void setIntegrateInstance(IntegrateInstance integrateInstance) {
        this.integrateInstance = integrateInstance;
    }

    public void setIntegratePackageName(String integratePackageName) {
        this.integratePackageName = integratePackageName;
    }

    private void documentChanged(DocumentEvent e) {
        if (mode == ValidationMode.AUTO) {
            cancelJob();
            scheduleJob();
        }
    }

    /**
     * Runs on the job thread. The stored list is cleared and refilled rather than replaced, so
     * references from getStatuses stay current. Listeners get the argument list itself, which both
     * callers build with Collections factories.
     */
    private void validationDone(List<GloovyScriptValidationStatus> statuses) {
        this.statuses.clear();
        this.statuses.addAll(statuses);
        validationListeners.forEach(l -> l.accept(statuses));
    }

    private void scheduleJob() {
        // With no document there is nothing to send, and validationJob stays null.
        if (document == null) {
            return;
        }
        // The assignment inside the call records the new job so that the next cancelJob can reach
        // it.
        CoderJobRunner.getInstance().runJob("Validating Gloovy script",
                                            validationJob = new ValidationJob(),
                                            true);
    }

    private void cancelJob() {
        if (validationJob != null) {
            validationJob.setCanceled(true);
            validationJob = null;
        }
    }

    /**
     * The Jackson annotation on the overridden setter makes the generic payload deserialize as a
     * GloovyValidationPayload.
     */
    public static class GloovyValidationApiResponse extends APIResponse {
        @Override
        @JsonDeserialize(as = GloovyValidationPayload.class)
        public void setPayload(Object payload) {
            super.setPayload(payload);
        }

        public GloovyValidationPayload getGloovyValidationPayload() {
            Object payload = getPayload();
            // An absent payload or one of another type falls back to a fresh payload whose fields
            // are all -1.
            if (payload instanceof GloovyValidationPayload) {
                return (GloovyValidationPayload)payload;
            }
            return new GloovyValidationPayload();
        }
    }

    /**
     * Unknown fields are ignored so that extra payload data does not fail parsing; fields the
     * reply leaves out keep -1.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GloovyValidationPayload {
        public int lineNumber = -1;
        public int startCol = -1;
        public int endCol = -1;
    }
}
