/*
 * Stand-in for GeckoView's GeckoSession (see GeckoRuntime.kt): no page is fetched or drawn. A
 * session keeps its delegates and its history; loadUri asks the navigation delegate first and,
 * when allowed, reports the page start, the new location, whether it can go back, and the page
 * stop, as the engine does. The prompt classes let a caller answer or dismiss a prompt and read
 * the answer that the page would get.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GeckoSession {
    public NavigationDelegate navigationDelegate;
    public ProgressDelegate progressDelegate;
    // The real engine calls the delegates below from the page, which this one does not have.
    public PromptDelegate promptDelegate;
    public ContentDelegate contentDelegate;
    public PermissionDelegate permissionDelegate;
    public HistoryDelegate historyDelegate;
    public ScrollDelegate scrollDelegate;
    public MediaDelegate mediaDelegate;
    public MediaSession.Delegate mediaSessionDelegate;
    private final List<String> history = new ArrayList<>();
    private int index = -1;

    /** The real session starts its content process here; this one has none. */
    public void open(GeckoRuntime runtime) {}

    /** The engine closes a session whose content process crashed or was killed; no page is kept. */
    public void close() {
        history.clear();
        index = -1;
    }

    public void loadUri(String uri) {
        GeckoResult<AllowOrDeny> request = navigationDelegate == null ? null
                : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        (request == null ? GeckoResult.fromValue(AllowOrDeny.ALLOW) : request).accept(answer -> {
            if (answer != AllowOrDeny.ALLOW) return;
            history.subList(index + 1, history.size()).clear();
            history.add(uri);
            show(++index);
        });
    }

    /**
     * This stub never calls onCanGoForward after a move through history, whereas GeckoView reports
     * whether the session can go forward.
     */
    public void goBack() { if (index > 0) show(--index); }

    private void show(int position) {
        String url = history.get(position);
        if (progressDelegate != null) progressDelegate.onPageStart(this, url);
        if (navigationDelegate != null) {
            // The permission list is always empty here, whereas GeckoView passes the content
            // permissions stored for the page.
            navigationDelegate.onLocationChange(this, url, Collections.emptyList(), position > 0);
            navigationDelegate.onCanGoBack(this, position > 0);
        }
        // Every page stop is reported as successful here, whereas GeckoView reports false for a
        // load that failed.
        if (progressDelegate != null) progressDelegate.onPageStop(this, true);
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;
            public LoadRequest(String uri) { this.uri = uri; }
        }

        GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request);
        GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri);
        void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> permissions, boolean canGoBack);
        void onCanGoBack(GeckoSession session, boolean canGoBack);
        void onCanGoForward(GeckoSession session, boolean canGoForward);
    }

    public interface ProgressDelegate {
        void onPageStart(GeckoSession session, String url);
        void onPageStop(GeckoSession session, boolean success);
    }

    public interface ContentDelegate {
        class ContextElement {}

        void onTitleChange(GeckoSession session, String title);
        void onFullScreen(GeckoSession session, boolean fullScreen);
        void onExternalResponse(GeckoSession session, WebResponse response);
        void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element);
        void onCrash(GeckoSession session);
        void onKill(GeckoSession session);
    }

    public interface PromptDelegate {
        /** What the page gets back: the chosen value, or null for a dismissed prompt. */
        class PromptResponse {
            /**
             * value is public here so that a test can read the answer; GeckoView's PromptResponse
             * exposes no such field and hands the answer only to the engine.
             */
            public final Object value;
            PromptResponse(Object value) { this.value = value; }
        }

        abstract class BasePrompt {
            public final String title;
            BasePrompt(String title) { this.title = title; }
            public PromptResponse dismiss() { return new PromptResponse(null); }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;
            public AlertPrompt(String title, String message) { super(title); this.message = message; }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type { public static final int POSITIVE = 0, NEGATIVE = 2; }
            public final String message;
            public ButtonPrompt(String title, String message) { super(title); this.message = message; }
            public PromptResponse confirm(int type) { return new PromptResponse(type); }
        }

        class TextPrompt extends BasePrompt {
            public final String message, defaultValue;
            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }
            public PromptResponse confirm(String text) { return new PromptResponse(text); }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Choice {
                public final String id, label;
                public Choice(String id, String label) { this.id = id; this.label = label; }
            }
            public final Choice[] choices;
            public ChoicePrompt(String title, Choice[] choices) { super(title); this.choices = choices; }
            public PromptResponse confirm(Choice choice) { return new PromptResponse(choice.id); }
        }

        class DateTimePrompt extends BasePrompt {
            public static class Type { public static final int DATE = 1, TIME = 4; }
            public final int type;
            public DateTimePrompt(String title, int type) { super(title); this.type = type; }
            public PromptResponse confirm(String value) { return new PromptResponse(value); }
        }

        class FilePrompt extends BasePrompt {
            public static class Type { public static final int SINGLE = 1, MULTIPLE = 2; }
            public final int type;
            public FilePrompt(String title, int type) { super(title); this.type = type; }
            public PromptResponse confirm(Context context, Uri[] uris) { return new PromptResponse(Arrays.asList(uris)); }
        }

        class AutocompleteRequest<T extends Autocomplete.Option<?>> extends BasePrompt {
            public final T[] options;
            public AutocompleteRequest(T[] options) { super(null); this.options = options; }
            public PromptResponse confirm(T option) { return new PromptResponse(option); }
        }

        GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt);
        GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt);
        GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt);
        GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt);
        GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session, DateTimePrompt prompt);
        GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt);
        GeckoResult<PromptResponse> onLoginSave(GeckoSession session, AutocompleteRequest<Autocomplete.LoginSaveOption> request);
        GeckoResult<PromptResponse> onLoginSelect(GeckoSession session, AutocompleteRequest<Autocomplete.LoginSelectOption> request);
    }

    public interface PermissionDelegate {
        /** The page's address, and for storage access the embedded frame's origin. */
        class ContentPermission {
            public static final int VALUE_ALLOW = 1, VALUE_DENY = 2;
            public final String uri, thirdPartyOrigin;
            public ContentPermission(String uri, String thirdPartyOrigin) {
                this.uri = uri;
                this.thirdPartyOrigin = thirdPartyOrigin;
            }
        }

        class MediaSource {}

        interface Callback {
            void grant();
            void reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);
            void reject();
        }

        void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback);
        GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission);
        void onMediaPermissionRequest(GeckoSession session, String origin, MediaSource[] videoSources, MediaSource[] audioSources, MediaCallback callback);
    }

    public interface HistoryDelegate {}

    public interface ScrollDelegate {
        void onScrollChanged(GeckoSession session, int scrollX, int scrollY);
    }

    public interface MediaDelegate {
        class RecordingDevice {}

        void onRecordingStatusChanged(GeckoSession session, RecordingDevice[] devices);
    }
}
