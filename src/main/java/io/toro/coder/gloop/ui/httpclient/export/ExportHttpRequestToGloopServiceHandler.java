/*
 * Handles the command that turns an HTTP client request into a Gloop HTTP client service. execute
 * looks for the request in two places: first the selected tab of the active HTTP client view, when
 * the command comes from a toolbar item, and otherwise the first element of the current selection.
 * It then works on request.clone(). The private evalVariables overloads replace variable
 * references in that request through the window's VariableManager, sharing one context builder
 * that is aimed at each element and property in turn, and the result is handed to the new-service
 * wizard in a dialog.
 */
package io.toro.coder.gloop.ui.httpclient.export;

import io.toro.coder.gloop.ui.wizard.httpclient.NewGloopHttpClientServiceWizard;
import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.AbstractAuth;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.auth.IntegrateSessionAuth;
import io.toro.coder.httpclient.request.auth.OAuth1;
import io.toro.coder.httpclient.request.auth.OAuth2;
import io.toro.coder.httpclient.request.body.AbstractHttpBody;
import io.toro.coder.httpclient.request.body.BinaryBody;
import io.toro.coder.httpclient.request.body.RawTextBody;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.ui.view.HttpClientView;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableManager;
import io.toro.coder.httpclient.variable.VariableNotFoundException;
import io.toro.coder.xtend.common.annotations.Logger;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
@Logger
public class ExportHttpRequestToGloopServiceHandler extends AbstractHandler {
  /**
   * Records each VariableNotFoundException caught below; in those cases evaluation continues with
   * the affected text left as it was.
   */
  private final static org.slf4j.Logger logger = LoggerFactory.getLogger(ExportHttpRequestToGloopServiceHandler.class);

  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
    HttpRequest request = null;
    Object _trigger = event.getTrigger();
    // Only a toolbar-item trigger looks at the active part; any other trigger goes straight to the
    // selection lookup below.
    if ((_trigger instanceof Event)) {
      Object _trigger_1 = event.getTrigger();
      Widget _widget = ((Event) _trigger_1).widget;
      if ((_widget instanceof ToolItem)) {
        final EPartService service = window.<EPartService>getService(EPartService.class);
        final MPart activePart = service.getActivePart();
        Object _requestImplValue = null;
        // The active part must hold an HttpClientView; an empty selected-tab Optional becomes
        // null, which sends control to the selection fallback.
        if (((activePart != null) && (activePart.getObject() instanceof HttpClientView))) {
          Object _object = activePart.getObject();
          _requestImplValue = ((HttpRequest) ((HttpClientView) _object).getSelectedTabRequest().orElse(null));
        }
        request = ((HttpRequest)_requestImplValue);
      }
    }
    // Selection fallback, also used when the toolbar path found no request; only a first element
    // that is an HttpRequest is taken.
    if ((request == null)) {
      final IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
      Object _firstElement = selection.getFirstElement();
      if ((_firstElement instanceof HttpRequest)) {
        Object _firstElement_1 = selection.getFirstElement();
        request = ((HttpRequest) _firstElement_1);
      }
    }
    // With no request found, the command does nothing.
    if ((request == null)) {
      return null;
    }
    final VariableManager varManager = window.<VariableManager>getService(VariableManager.class);
    final NewGloopHttpClientServiceWizard wizard = new NewGloopHttpClientServiceWizard();
    // The setters called during evaluation act on the object returned by clone(), not on the
    // request reference found above.
    HttpRequest _clone = request.clone();
    request = _clone;
    // Evaluation runs before the wizard is initialised, so the request wrapped in the selection
    // already holds the substituted values when it reaches init.
    this.evalVariables(varManager, request);
    final IWorkbench workbench = window.getWorkbench();
    final StructuredSelection structuredSelection = new StructuredSelection(request);
    wizard.init(workbench, structuredSelection);
    final Shell activeShell = HandlerUtil.getActiveShell(event);
    // The handler returns null whatever the dialog result.
    new WizardDialog(activeShell, wizard).open();
    return null;
  }

  /**
   * Evaluates in place, in this order: parameters, headers and cookies, then the body part that
   * matches the body type, then the auth part that matches the auth type. The single context
   * builder is re-aimed with element(...) and propertyName(...) before each build, so each lookup
   * is reported against the element and property it came from. A null body type or auth type skips
   * that section, as does any type without a case here.
   */
  private void evalVariables(final VariableManager varManager, final HttpRequest request) {
    VariableContext.VariableContextBuilder ctx = VariableContext.newContext(request);
    List<NameValuePair> _parameters = request.getParameters();
    this.evalVariables(varManager, ctx, _parameters);
    List<NameValuePair> _headers = request.getHeaders();
    this.evalVariables(varManager, ctx, _headers);
    List<NameValuePair> _cookies = request.getCookies();
    this.evalVariables(varManager, ctx, _cookies);
    AbstractHttpBody _body = request.getBody();
    AbstractHttpBody.BodyType _bodyType = _body.getBodyType();
    if (_bodyType != null) {
      switch (_bodyType) {
        // The text overload always sets the property name "rawText", which is why only the element
        // is set here.
        case RAW_TEXT:
          ctx.element(request.getRawTextBody());
          RawTextBody _rawTextBody = request.getRawTextBody();
          RawTextBody _rawTextBody_1 = request.getRawTextBody();
          String _rawText = _rawTextBody_1.getRawText();
          String _evalVariables = this.evalVariables(varManager, ctx, _rawText);
          _rawTextBody.setRawText(_evalVariables);
          break;
        case FORM_DATA:
          List<NameValuePair> _data = request.getFormDataBody().getData();
          this.evalVariables(varManager, ctx, _data);
          break;
        case FORM_URLENCODED:
          List<NameValuePair> _data_1 = request.getFormUrlEncodedBody().getData();
          this.evalVariables(varManager, ctx, _data_1);
          break;
        // Binary bodies call replaceVariables directly with the property "filePath"; an unresolved
        // variable is logged and the file path keeps its old value, while other throwables are
        // rethrown unchanged.
        case BINARY:
          try {
            ctx.element(request.getBinaryBody()).propertyName("filePath");
            BinaryBody _binaryBody = request.getBinaryBody();
            BinaryBody _binaryBody_1 = request.getBinaryBody();
            String _filePath = _binaryBody_1.getFilePath();
            String _replaceVariables = varManager.replaceVariables(ctx.build(), _filePath);
            _binaryBody.setFilePath(_replaceVariables);
          } catch (final Throwable _t) {
            if (_t instanceof VariableNotFoundException) {
              final VariableNotFoundException e = (VariableNotFoundException)_t;
              this.logger.error("Error while evaluating variables in binary body", e);
            } else {
              throw Exceptions.sneakyThrow(_t);
            }
          }
          break;
        default:
          break;
      }
    }
    AbstractAuth.AuthType _type = request.getAuth().getType();
    if (_type != null) {
      switch (_type) {
        // Each auth field goes through the four-argument overload, which names the property and
        // returns the original value when a variable is missing, so a failure in one field still
        // leaves the others evaluated.
        case BASIC_AUTH:
          ctx.element(request.getBasicAuth());
          BasicAuth _basicAuth = request.getBasicAuth();
          BasicAuth _basicAuth_1 = request.getBasicAuth();
          String _username = _basicAuth_1.getUsername();
          String _evalVariables_1 = this.evalVariables(varManager, ctx, _username, "username");
          _basicAuth.setUsername(_evalVariables_1);
          BasicAuth _basicAuth_2 = request.getBasicAuth();
          BasicAuth _basicAuth_3 = request.getBasicAuth();
          String _password = _basicAuth_3.getPassword();
          String _evalVariables_2 = this.evalVariables(varManager, ctx, _password, "password");
          _basicAuth_2.setPassword(_evalVariables_2);
          break;
        // Seven fields are evaluated separately against the same element; a failure in one leaves
        // that field unchanged and does not stop the rest.
        case OAUTH1:
          OAuth1 _oAuth1 = request.getOAuth1();
          final OAuth1 oauth1 = _oAuth1;
          ctx.element(oauth1);
          String _consumerKey = oauth1.getConsumerKey();
          String _evalVariables_3 = this.evalVariables(varManager, ctx, _consumerKey, "consumerKey");
          oauth1.setConsumerKey(_evalVariables_3);
          String _consumerSecret = oauth1.getConsumerSecret();
          String _evalVariables_4 = this.evalVariables(varManager, ctx, _consumerSecret, "consumerSecret");
          oauth1.setConsumerSecret(_evalVariables_4);
          String _accessToken = oauth1.getAccessToken();
          String _evalVariables_5 = this.evalVariables(varManager, ctx, _accessToken, "accessToken");
          oauth1.setAccessToken(_evalVariables_5);
          String _tokenSecret = oauth1.getTokenSecret();
          String _evalVariables_6 = this.evalVariables(varManager, ctx, _tokenSecret, "tokenSecret");
          oauth1.setTokenSecret(_evalVariables_6);
          String _nonce = oauth1.getNonce();
          String _evalVariables_7 = this.evalVariables(varManager, ctx, _nonce, "nonce");
          oauth1.setNonce(_evalVariables_7);
          String _version = oauth1.getVersion();
          String _evalVariables_8 = this.evalVariables(varManager, ctx, _version, "version");
          oauth1.setVersion(_evalVariables_8);
          String _realm = oauth1.getRealm();
          String _evalVariables_9 = this.evalVariables(varManager, ctx, _realm, "realm");
          oauth1.setRealm(_evalVariables_9);
          break;
        case OAUTH2:
          ctx.element(request.getOAuth2());
          OAuth2 _oAuth2 = request.getOAuth2();
          OAuth2 _oAuth2_1 = request.getOAuth2();
          String _accessToken_1 = _oAuth2_1.getAccessToken();
          String _evalVariables_10 = this.evalVariables(varManager, ctx, _accessToken_1, "accessToken");
          _oAuth2.setAccessToken(_evalVariables_10);
          break;
        // No variables are evaluated here. The session ID is copied from the first header named
        // x-auth-token, matched case-insensitively. Headers were evaluated earlier in this method,
        // so the copied value is already substituted if that header is enabled. With no such
        // header, the session ID stays as it is.
        case INTEGRATE_SESSION:
          final Functions.Function1<NameValuePair,Boolean> _function = (NameValuePair it) -> {
            String _name = it.getName();
            return Boolean.valueOf("x-auth-token".equalsIgnoreCase(_name));
          };
          NameValuePair _findFirst = IterableExtensions.findFirst(request.getHeaders(), _function);
          final NameValuePair xAuthToken = _findFirst;
          boolean _tripleNotEquals = (xAuthToken != null);
          if (_tripleNotEquals) {
            IntegrateSessionAuth _integrateSessionAuth_1 = request.getIntegrateSessionAuth();
            String _value = xAuthToken.getValue();
            _integrateSessionAuth_1.setSessionId(_value);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Substitutes variables in the name and then the value of each enabled pair, in place, and
   * leaves disabled pairs untouched. The builder is pointed at the pair once and re-aimed at
   * "name" and then "value" before each build. An empty list does nothing.
   */
  private void evalVariables(@Extension final VariableManager varManager, final VariableContext.VariableContextBuilder ctx, final List<NameValuePair> pairs) {
    for (final NameValuePair pair : pairs) {
      {
        ctx.element(pair);
        // One try covers both fields: if the name fails, the value is not evaluated, and if only
        // the value fails, the new name is kept. The error is logged and the loop moves on to the
        // next pair.
        try {
          boolean _isEnabled = pair.isEnabled();
          if (_isEnabled) {
            String _name = pair.getName();
            String _replaceVariables = varManager.replaceVariables(ctx.propertyName("name").build(), _name);
            pair.setName(_replaceVariables);
            String _value = pair.getValue();
            String _replaceVariables_1 = varManager.replaceVariables(ctx.propertyName("value").build(), _value);
            pair.setValue(_replaceVariables_1);
          }
        } catch (final Throwable _t) {
          if (_t instanceof VariableNotFoundException) {
            final VariableNotFoundException e = (VariableNotFoundException)_t;
            this.logger.error("Error while evaluating variables in name value pair", e);
          } else {
            throw Exceptions.sneakyThrow(_t);
          }
        }
      }
    }
  }

  /**
   * Returns the text with variables replaced, reported under the property "rawText"; on
   * VariableNotFoundException it logs and returns the text unchanged, and any other throwable is
   * rethrown unchanged.
   */
  private String evalVariables(final VariableManager varManager, final VariableContext.VariableContextBuilder ctx, final String text) {
    String _xtrycatchfinallyexpression = null;
    try {
      _xtrycatchfinallyexpression = varManager.replaceVariables(ctx.propertyName("rawText").build(), text);
    } catch (final Throwable _t) {
      if (_t instanceof VariableNotFoundException) {
        final VariableNotFoundException e = (VariableNotFoundException)_t;
        String _xblockexpression = null;
        {
          this.logger.error("Error while evaluating variables in text", e);
          _xblockexpression = text;
        }
        _xtrycatchfinallyexpression = _xblockexpression;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    return _xtrycatchfinallyexpression;
  }

  /**
   * Works like the text overload but under the given property name; for example, a missing
   * variable in "password" is logged and the password is returned as given.
   */
  private String evalVariables(final VariableManager varManager, final VariableContext.VariableContextBuilder ctx, final String auth, final String propertyName) {
    String _xtrycatchfinallyexpression = null;
    try {
      _xtrycatchfinallyexpression = varManager.replaceVariables(ctx.propertyName(propertyName).build(), auth);
    } catch (final Throwable _t) {
      if (_t instanceof VariableNotFoundException) {
        final VariableNotFoundException e = (VariableNotFoundException)_t;
        String _xblockexpression = null;
        {
          this.logger.error("Error while evaluating variables in auth", e);
          _xblockexpression = auth;
        }
        _xtrycatchfinallyexpression = _xblockexpression;
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    return _xtrycatchfinallyexpression;
  }
}
