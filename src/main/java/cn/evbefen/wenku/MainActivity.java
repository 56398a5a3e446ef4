/*
 * Turns a Capacitor bridge activity into a native shell that shows the site in several WebView
 * panes, one per tab plus a login pane, with a bottom tab bar, a mail/notes segment bar, a sign-in
 * gate, back and logout buttons and a splash cover. The bridge WebView itself becomes a
 * full-screen reader for chapter links. Login, account activation and the move to a destination
 * tab after login run through a small state machine of flags (loginPending, loginOpen,
 * awaitingTarget, activationPending, activationLock). SiteClient callbacks and the HfAndroid
 * JavaScript interface update these flags. A pane is usually loaded out of sight and raised only
 * after its page script reports through surfaceReady that the expected content has painted.
 * Sign-in state is not stored but read from the cookie store on each check.
 */
package cn.evbefen.wenku;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Everything here runs on the UI thread, except the logout request thread and the HfJs entry
 * points, which hand their work back with runOnUiThread.
 */
public class MainActivity extends BridgeActivity {

  /**
   * Base of every pane root and of every fallback redirect; ourHost accepts the same host and its
   * subdomains, and INJECT and installEarlyScript repeat that host, so all of them must change
   * together.
   */
  static final String ORIGIN = "https://library.example";
  /**
   * Preferences file holding only the last tab under key "tab"; it is written only while signed in
   * and removed in clearSession.
   */
  private static final String PREFS = "hfwenapp";
  /**
   * Injected before page scripts where the WebView supports it, and again from onPageStarted,
   * prefixed with window.__hfPaneId. It hides the site chrome through a style element kept as the
   * last child of head. After a register submit it keeps the register panel showing through the
   * sessionStorage flag hfReg. It reroutes activation, staff-desk and gate-login clicks to
   * HfAndroid. It polls readyKind on each animation frame for 240 frames, then every 200 ms. Login
   * and activation are reported only after two more frames confirm them, and content only once
   * __hfHandoff is set.
   */
  private static final String EARLY =
    "(function () {\n" +
    "  var path = location.pathname || '';\n" +
    "  if (path.indexOf('/wp-admin') !== -1 && path.indexOf('admin-ajax.php') === -1 && path.indexOf('admin-post.php') === -1) return;\n" +
    "  var css = 'html{--header-height:0px !important;--header-image-height:0px !important;--page-inset-top:0px !important;margin-top:0 !important}'\n" +
    "    + 'body{margin-top:0 !important}'\n" +
    "    + 'header.header,.header-background,.header-background__wrapper,.header-background__image,.header__content,.header__title,.header__title-heading,.header__title-tagline,#wpadminbar,#full-navigation,.main-navigation,[class*=\"breadcrumb\"],.mobile-menu,.haifeng-nav-brand,.haifeng-nav-brand__mark{display:none !important;height:0 !important;min-height:0 !important;max-height:0 !important;margin:0 !important;padding:0 !important;overflow:hidden !important}'\n" +
    "    + 'main.main,.main__wrapper{margin-top:0 !important;padding-top:0 !important}'\n" +
    "    + '::-webkit-scrollbar{width:0 !important;height:0 !important;display:none !important}'\n" +
    "    // 站点 customize.css 写了 @view-transition{navigation:auto}，旧页和新页会叠着交叉淡化约 0.15 秒。\n" +
    "    // https://developer.mozilla.org/en-US/docs/Web/CSS/@view-transition\n" +
    "    + '@view-transition{navigation:none}'\n" +
    "    + '::view-transition-old(root),::view-transition-new(root){animation:none !important;animation-duration:0s !important}'\n" +
    "    + 'html.hf-hold-register [data-haifeng-panel=\"login\"]{display:none !important}'\n" +
    "    + 'html.hf-hold-register [data-haifeng-panel=\"register\"]{display:block !important;visibility:visible !important}';\n" +
    "  function mount() {\n" +
    "    var root = document.documentElement;\n" +
    "    if (!root) return;\n" +
    "    var style = document.getElementById('hf-app-chrome');\n" +
    "    if (!style) {\n" +
    "      style = document.createElement('style');\n" +
    "      style.id = 'hf-app-chrome';\n" +
    "    }\n" +
    "    style.textContent = css;\n" +
    "    var parent = document.head || root;\n" +
    "    if (style.parentNode !== parent || parent.lastElementChild !== style) parent.appendChild(style);\n" +
    "  }\n" +
    "  function holdRegister() {\n" +
    "    var flag = '';\n" +
    "    try { flag = sessionStorage.getItem('hfReg') || ''; } catch (err) { flag = ''; }\n" +
    "    var root = document.documentElement;\n" +
    "    if (!root) return;\n" +
    "    if (flag !== '1') {\n" +
    "      root.classList.remove('hf-hold-register');\n" +
    "      return;\n" +
    "    }\n" +
    "    var dialog = document.querySelector('[data-haifeng-auth-dialog]');\n" +
    "    if (dialog && !dialog.hidden) {\n" +
    "      var box = dialog.getBoundingClientRect();\n" +
    "      if (box.width > 8 && box.height > 8) {\n" +
    "        try { sessionStorage.removeItem('hfReg'); } catch (err2) {}\n" +
    "        root.classList.remove('hf-hold-register');\n" +
    "        return;\n" +
    "      }\n" +
    "    }\n" +
    "    root.classList.add('hf-hold-register');\n" +
    "  }\n" +
    "  function boxOf(node) {\n" +
    "    if (!node) return false;\n" +
    "    var rect = node.getBoundingClientRect();\n" +
    "    return rect.width > 8 && rect.height > 8;\n" +
    "  }\n" +
    "  function readyKind() {\n" +
    "    var banner = document.querySelector('.haifeng-auth-activation');\n" +
    "    if (banner) {\n" +
    "      var text = banner.innerText || '';\n" +
    "      if (boxOf(banner) && (text.indexOf('邮箱已确认') !== -1 || text.indexOf('账号已创建') !== -1)) return 'activation';\n" +
    "    }\n" +
    "    if (window.__hfPaneId === 'login') {\n" +
    "      var card = document.querySelector('.haifeng-auth-card');\n" +
    "      var field = card && card.querySelector('input[type=\"password\"],input[name=\"log\"],input[name=\"user_login\"]');\n" +
    "      if (field && boxOf(card) && card.getBoundingClientRect().height > 80) return 'login';\n" +
    "    }\n" +
    "    var nodes = document.querySelectorAll('main .card, .singular__content .card, article.card, [class*=\"skeleton\"]');\n" +
    "    for (var i = 0; i < nodes.length; i++) if (boxOf(nodes[i])) return 'content';\n" +
    "    var main = document.querySelector('main.main, main');\n" +
    "    if (!main) return '';\n" +
    "    var plain = (main.innerText || '').replace(/\\s+/g, '');\n" +
    "    if (plain.length < 6 || main.getBoundingClientRect().height < 48) return '';\n" +
    "    var child = main.querySelector('p, h1, h2, h3, article, li, img');\n" +
    "    if (child && boxOf(child) && !document.querySelector('.haifeng-auth-card')) return 'content';\n" +
    "    return '';\n" +
    "  }\n" +
    "  holdRegister();\n" +
    "  mount();\n" +
    "  if (!window.__hfEarlyBound) {\n" +
    "    window.__hfEarlyBound = true;\n" +
    "    document.addEventListener('submit', function (event) {\n" +
    "      var form = event.target;\n" +
    "      if (!form || !form.getAttribute) return;\n" +
    "      var action = form.getAttribute('action') || '';\n" +
    "      if (form.id === 'wppb-register-user' || action.indexOf('/register') !== -1) {\n" +
    "        try { sessionStorage.setItem('hfReg', '1'); } catch (err) {}\n" +
    "        holdRegister();\n" +
    "      }\n" +
    "    }, true);\n" +
    "    document.addEventListener('click', function (event) {\n" +
    "      var link = event.target && event.target.closest ? event.target.closest('a[href]') : null;\n" +
    "      if (!link) return;\n" +
    "      var href = link.href || '';\n" +
    "      var dialog = document.querySelector('[data-haifeng-auth-dialog]');\n" +
    "      if (dialog && !dialog.hidden && (href.indexOf('key=') !== -1 || href.indexOf('activation') !== -1 || href.indexOf('confirm') !== -1)) {\n" +
    "        event.preventDefault();\n" +
    "        event.stopPropagation();\n" +
    "        if (window.HfAndroid && HfAndroid.openActivation) HfAndroid.openActivation(href);\n" +
    "        return;\n" +
    "      }\n" +
    "      var desk = link.closest && link.closest('.haifeng-center__action-list');\n" +
    "      if (desk && href.indexOf('/wp-admin') !== -1 && href.indexOf('admin-ajax.php') === -1 && href.indexOf('admin-post.php') === -1) {\n" +
    "        event.preventDefault();\n" +
    "        event.stopPropagation();\n" +
    "        if (window.HfAndroid && HfAndroid.openStaff) HfAndroid.openStaff(href);\n" +
    "        return;\n" +
    "      }\n" +
    "      if (link.classList && link.classList.contains('haifeng-center__button') && href.indexOf('/login/') !== -1) {\n" +
    "        event.preventDefault();\n" +
    "        event.stopPropagation();\n" +
    "        if (window.HfAndroid && HfAndroid.openGateLogin) HfAndroid.openGateLogin();\n" +
    "      }\n" +
    "    }, true);\n" +
    "    var ticks = 0;\n" +
    "    function tick() {\n" +
    "      ticks += 1;\n" +
    "      holdRegister();\n" +
    "      mount();\n" +
    "      var kind = readyKind();\n" +
    "      if (kind === 'content' && !window.__hfHandoff) kind = '';\n" +
    "      if ((kind === 'login' || kind === 'activation') && window.__hfSent !== kind && !window.__hfPaintWait) {\n" +
    "        window.__hfPaintWait = kind;\n" +
    "        requestAnimationFrame(function () {\n" +
    "          requestAnimationFrame(function () {\n" +
    "            var painted = window.__hfPaintWait;\n" +
    "            window.__hfPaintWait = '';\n" +
    "            if (readyKind() !== painted || window.__hfSent === painted) return;\n" +
    "            try {\n" +
    "              window.HfAndroid.surfaceReady(window.__hfPaneId, painted);\n" +
    "              window.__hfSent = painted;\n" +
    "            } catch (err) {}\n" +
    "          });\n" +
    "        });\n" +
    "      } else if (kind && kind !== 'login' && kind !== 'activation' && window.__hfPaneId && window.__hfSent !== kind && window.HfAndroid && window.HfAndroid.surfaceReady) {\n" +
    "        try {\n" +
    "          window.HfAndroid.surfaceReady(window.__hfPaneId, kind);\n" +
    "          window.__hfSent = kind;\n" +
    "        } catch (err) {}\n" +
    "      }\n" +
    "      if (ticks < 240) requestAnimationFrame(tick);\n" +
    "      else if (ticks === 240) window.setInterval(tick, 200);\n" +
    "    }\n" +
    "    requestAnimationFrame(tick);\n" +
    "  }\n" +
    "  if (!window.__hfReadyWatch && document.documentElement) {\n" +
    "    window.__hfReadyWatch = true;\n" +
    "    var left = 40;\n" +
    "    var obs = new MutationObserver(function () {\n" +
    "      left -= 1;\n" +
    "      if (document.querySelector('.haifeng-home-module') && window.HfAndroid && HfAndroid.contentReady) {\n" +
    "        HfAndroid.contentReady();\n" +
    "        obs.disconnect();\n" +
    "        return;\n" +
    "      }\n" +
    "      if (left <= 0) obs.disconnect();\n" +
    "    });\n" +
    "    obs.observe(document.documentElement, { childList: true, subtree: true });\n" +
    "    if (document.querySelector('.haifeng-home-module') && window.HfAndroid && HfAndroid.contentReady) {\n" +
    "      HfAndroid.contentReady();\n" +
    "      obs.disconnect();\n" +
    "    }\n" +
    "  }\n" +
    "})();\n";

  /**
   * Runs from onPageFinished, once at once and again 700 ms later. It reapplies the hiding as
   * inline important styles and repeats it through a MutationObserver. It wraps fetch and
   * XMLHttpRequest.send so that a successful follow-toggle AJAX call fires HfAndroid.shelfChanged.
   * A click on an uploaded image goes to the nearest story link, or to a story URL built from
   * data-story-id. A compose click calls openingPost and blocks repeats for 2.5 s. Each part
   * installs once per document through window flags.
   */
  private static final String INJECT =
    "(function () {\n" +
    "  var path = location.pathname || '';\n" +
    "  if (path.indexOf('/wp-admin') !== -1 && path.indexOf('admin-ajax.php') === -1 && path.indexOf('admin-post.php') === -1) return;\n" +
    "  function hide() {\n" +
    "    var nodes = document.querySelectorAll('header.header,.header-background,.header-background__wrapper,.header-background__image,.header__content,.header__title,.header__title-heading,.header__title-tagline,#wpadminbar,#full-navigation,.main-navigation,[class*=\"breadcrumb\"],.mobile-menu,.haifeng-nav-brand,.haifeng-nav-brand__mark');\n" +
    "    for (var i = 0; i < nodes.length; i++) {\n" +
    "      nodes[i].style.setProperty('display', 'none', 'important');\n" +
    "      nodes[i].style.setProperty('height', '0', 'important');\n" +
    "      nodes[i].style.setProperty('min-height', '0', 'important');\n" +
    "      nodes[i].style.setProperty('margin', '0', 'important');\n" +
    "      nodes[i].style.setProperty('padding', '0', 'important');\n" +
    "    }\n" +
    "    var root = document.documentElement;\n" +
    "    if (root) {\n" +
    "      root.style.setProperty('--header-height', '0px', 'important');\n" +
    "      root.style.setProperty('--header-image-height', '0px', 'important');\n" +
    "      root.style.setProperty('--page-inset-top', '0px', 'important');\n" +
    "      root.style.setProperty('margin-top', '0', 'important');\n" +
    "    }\n" +
    "    if (document.body) document.body.style.setProperty('margin-top', '0', 'important');\n" +
    "    var mains = document.querySelectorAll('main.main,.main__wrapper');\n" +
    "    for (var j = 0; j < mains.length; j++) {\n" +
    "      mains[j].style.setProperty('margin-top', '0', 'important');\n" +
    "      mains[j].style.setProperty('padding-top', '0', 'important');\n" +
    "    }\n" +
    "  }\n" +
    "  hide();\n" +
    "  if (!window.__hfObs && document.documentElement) {\n" +
    "    window.__hfObs = new MutationObserver(hide);\n" +
    "    window.__hfObs.observe(document.documentElement, { childList: true, subtree: true });\n" +
    "  }\n" +
    "  if (!window.__hfFetch) {\n" +
    "    window.__hfFetch = true;\n" +
    "    function noteFollow(body) {\n" +
    "      return body ? String(body).indexOf('fictioneer_ajax_toggle_follow') !== -1 : false;\n" +
    "    }\n" +
    "    if (window.fetch) {\n" +
    "      var origFetch = window.fetch;\n" +
    "      window.fetch = function (input, init) {\n" +
    "        var result = origFetch.apply(this, arguments);\n" +
    "        try {\n" +
    "          var url = typeof input === 'string' ? input : (input && input.url) || '';\n" +
    "          var body = init && init.body ? String(init.body) : '';\n" +
    "          if (url.indexOf('admin-ajax.php') !== -1 && noteFollow(body)) {\n" +
    "            result.then(function (res) {\n" +
    "              if (res && res.ok && window.HfAndroid && HfAndroid.shelfChanged) HfAndroid.shelfChanged();\n" +
    "            }).catch(function () {});\n" +
    "          }\n" +
    "        } catch (ignore) {}\n" +
    "        return result;\n" +
    "      };\n" +
    "    }\n" +
    "    var origSend = XMLHttpRequest.prototype.send;\n" +
    "    XMLHttpRequest.prototype.send = function (body) {\n" +
    "      if (noteFollow(body)) {\n" +
    "        this.addEventListener('load', function () {\n" +
    "          if (this.status >= 200 && this.status < 300 && window.HfAndroid && HfAndroid.shelfChanged) HfAndroid.shelfChanged();\n" +
    "        });\n" +
    "      }\n" +
    "      return origSend.apply(this, arguments);\n" +
    "    };\n" +
    "  }\n" +
    "  if (window.__hfBound) return;\n" +
    "  window.__hfBound = true;\n" +
    "  var locked = false;\n" +
    "  document.addEventListener('click', function (event) {\n" +
    "    var link = event.target && event.target.closest ? event.target.closest('a') : null;\n" +
    "    if (!link) return;\n" +
    "    var href = link.href || '';\n" +
    "    if (href.indexOf('/wp-content/uploads/') !== -1 && /\\.(png|jpe?g|webp|gif|avif)(\\?|#|$)/i.test(href)) {\n" +
    "      event.preventDefault();\n" +
    "      event.stopPropagation();\n" +
    "      var story = null;\n" +
    "      var node = link;\n" +
    "      while (node && node !== document.body && !story) {\n" +
    "        if (node.querySelector) story = node.querySelector('a[href*=\"/story/\"]');\n" +
    "        if (story === link) story = null;\n" +
    "        node = node.parentElement;\n" +
    "      }\n" +
    "      if (story && story.href) {\n" +
    "        location.assign(story.href);\n" +
    "        return;\n" +
    "      }\n" +
    "      var idNode = link.closest('[data-story-id]');\n" +
    "      var storyId = idNode && idNode.getAttribute('data-story-id');\n" +
    "      if (storyId) location.assign('https://library.example/story/story-' + storyId + '/');\n" +
    "      return;\n" +
    "    }\n" +
    "    var compose = link.classList.contains('haifeng-compose-fab') || href.indexOf('/community/new') !== -1;\n" +
    "    if (!compose) return;\n" +
    "    if (locked) { event.preventDefault(); event.stopImmediatePropagation(); return; }\n" +
    "    locked = true;\n" +
    "    setTimeout(function () { locked = false; }, 2500);\n" +
    "    if (window.HfAndroid && HfAndroid.openingPost) HfAndroid.openingPost();\n" +
    "  }, true);\n" +
    "})();\n";

  /**
   * Sends HfAndroid.unread whether a rendered element with an unread-like class exists; a null
   * offsetParent counts a hidden match as none. onPageFinished runs it only in the mail and notes
   * panes.
   */
  private static final String UNREAD =
    "(function () {\n" +
    "  var hit = document.querySelector('.unread, .is-unread, [class*=\"unread\"]');\n" +
    "  if (window.HfAndroid) HfAndroid.unread(!!hit && hit.offsetParent !== null);\n" +
    "})();\n";

  /**
   * Keyed by pane id. The insertion order from buildShell is the iteration order in hidePages,
   * rescueAuthPanes, clearSession, revealHandoff and layoutPages.
   */
  private final Map<String, Pane> panes = new LinkedHashMap<>();
  /**
   * Parent of every pane WebView, the bridge, segment bar, gate, back button, logout button and
   * posting toast; their stacking is managed only with bringToFront and elevation.
   */
  private FrameLayout stage;
  private LinearLayout tabBar;
  private LinearLayout segment;
  /**
   * Native cover over the whole shell until hideSplash runs; it is clickable so touches do not
   * reach the panes loading underneath.
   */
  private FrameLayout splash;
  private View mailDot;
  private TextView posting;
  /**
   * Selected bottom tab; "mail" stands for both the mail and notes panes, and mailSub picks
   * between them.
   */
  private String currentTab = "home";
  private String mailSub = "mail";
  /**
   * True while the bridge WebView shows the reader above all panes and the tab bar is hidden.
   */
  private boolean readerOpen;
  /**
   * True while the login or activation overlay is visible; loginPending is true while the login
   * page loads hidden and has not yet reported ready.
   */
  private boolean loginOpen;
  private boolean loginPending;
  /**
   * Keyboard visibility as measured by watchIme; it hides the tab bar and logout button.
   */
  private boolean ime;
  /**
   * True from beginHandoff until revealHandoff, while the destination pane loads underneath the
   * still-visible login page.
   */
  private boolean awaitingTarget;
  /**
   * Marks that a follow changed, so the shelf pane reloads its root the next time it is revealed
   * or finishes at its root.
   */
  private boolean shelfDirty;
  /**
   * Id of the pane loading or showing an activation link; activationUrl is the link, used to drop
   * duplicate requests.
   */
  private String activationPane = "";
  private String activationUrl = "";
  /**
   * activationPending covers the hidden load; activationLock stays set while the page is shown.
   * Either flag blocks every automatic login handoff.
   */
  private boolean activationPending;
  private boolean activationLock;
  /**
   * Records that login was opened from the reader, so a successful login returns to the reader
   * instead of handing off to a tab.
   */
  private boolean pendingReader;
  private String handoffPaneId = "";
  /**
   * Redirect given to the last openLogin; loginDestination falls back to it when the login URL has
   * no redirect_to.
   */
  private String loginReturn = ORIGIN + "/account/";
  private String readerUrl = "";
  /**
   * Time of the last back press at the home root, measured on the elapsed-realtime clock.
   */
  private long lastRootBack;
  private boolean loggingOut;
  private boolean splashGone;
  /**
   * Whether a login has already been acted on; onMaybeLoggedIn refreshes the other panes only when
   * this is false and the cookies show a session.
   */
  private boolean sawLogin;
  /**
   * When true, wp-admin screens may stay open in the account pane; set by probeStaff or openStaff
   * and cleared in clearSession.
   */
  private boolean staffDesk;
  /**
   * Ensures the community pane is prewarmed at most once per activity.
   */
  private boolean prewarmed;
  private FrameLayout shellRoot;
  private TextView back;
  private TextView logout;

  /**
   * One shared instance, so openingPost can cancel a pending hide with removeCallbacks before
   * scheduling a new one.
   */
  private final Runnable hidePosting = () -> posting.setVisibility(View.GONE);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, so that they exist when the bridge is created
    // there.
    registerPlugin(SiteFetchPlugin.class);
    registerPlugin(ShellPlugin.class);
    SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
    // The system splash is never held; the native splash view added in buildShell covers the shell
    // until a pane is ready.
    splashScreen.setKeepOnScreenCondition(() -> false);
    splashScreen.setOnExitAnimationListener(provider -> {
      provider.remove();
      // Repaints the bars after the system splash leaves, matching whether the reader is open.
      paintBars(readerOpen);
    });
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    // Remote WebView debugging is enabled only for debuggable builds.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    CookieManager.getInstance().setAcceptCookie(true);
    // Starting from the cookie state stops an already signed-in launch from being treated as a
    // fresh login on its first page.
    sawLogin = loggedIn();
    buildShell();
    paintBars(false);
    watchIme();
    SharedPreferences saved = getSharedPreferences(PREFS, MODE_PRIVATE);
    // A guest always starts on home; only a signed-in user gets the saved tab back.
    String start = loggedIn() ? saved.getString("tab", "home") : "home";
    // Guards against a saved id that no longer names a pane.
    if (!panes.containsKey(start)) start = "home";
    showTab(start);
    // Fallback: the splash is dropped after 8 s even if no pane ever finishes loading.
    stage.postDelayed(this::hideSplash, 8000);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reapplies the last bar colour, which the system may have reset while paused. barColor is
    // turned back into a hex string; for example 0xFF1C1C1C masked to 0x1C1C1C becomes "#1C1C1C".
    paintBars(String.format("#%06X", 0xFFFFFF & barColor), barDarkIcons);
  }

  @Override
  public void onPause() {
    // Writes cookies to storage so the session survives if the process is killed while in the
    // background.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    // Checks run in a fixed order: a hidden login load, the login or activation overlay, the
    // reader, a backend page, an auth page while signed in, web history, an inner page, a non-home
    // tab, and finally the double-press exit. Each one returns, so a press triggers only one
    // action.
    if (loginPending) {
      cancelLoginLoad();
      return;
    }
    // A still-loading activation is dropped, and the press goes on to close the login overlay
    // below.
    if (loginOpen && activationPending) {
      activationPending = false;
      activationLock = false;
      activationPane = "";
      activationUrl = "";
    } else if (loginOpen && activationLock && !loggedIn()) {
      activationLock = false;
      showTab(currentTab);
      return;
    } else if (loginOpen && activationLock) {
      activationLock = false;
    }
    if (loginOpen) {
      Pane pane = panes.get("login");
      if (loggedIn()) {
        // A signed-in user leaving the login page goes to its redirect_to target, or to the
        // account page when none is usable.
        finishLogin(redirectTarget(pane == null ? "" : pane.url));
        return;
      }
      // Steps back inside the login flow first; only at its first page does the overlay close, and
      // a guest on shelf or mail gets the gate again.
      if (pane != null && pane.web != null && pane.web.canGoBack()) pane.web.goBack();
      else {
        hideLogin();
        if (!readerOpen && ("shelf".equals(currentTab) || "mail".equals(currentTab))) showGate(currentTab);
      }
      return;
    }
    if (readerOpen) {
      onReaderBack();
      return;
    }
    Pane pane = visiblePane();
    // wp-admin or wp-login pages are never backed through; they are replaced by the account tab.
    if (pane != null && pane.web != null && isBackend(pane.url)) {
      routeAwayFromBackend();
      return;
    }
    // A signed-in user backing out of a login or register page goes to the pane's root.
    if (pane != null && pane.web != null && loggedIn() && isAuth(pane.url)) {
      pane.leavingAuth = true;
      pane.web.loadUrl(pane.root);
      return;
    }
    // Normal in-page history is used before any tab-level move.
    if (pane != null && pane.web != null && pane.web.canGoBack()) {
      pane.web.goBack();
      return;
    }
    // An inner page without history, reached for example through a direct loadUrl, returns to the
    // tab's root instead.
    if (pane != null && isInner(pane.url, pane)) {
      pane.web.loadUrl(pane.root);
      return;
    }
    if (!"home".equals(currentTab)) {
      showTab("home");
      return;
    }
    // Two presses within 2000 ms exit. For example, a press at 10 000 ms shows the toast and a
    // press at 11 500 ms finishes; a press at 12 500 ms would show the toast again.
    long now = SystemClock.elapsedRealtime();
    if (now - lastRootBack > 2000) {
      lastRootBack = now;
      Toast.makeText(this, "再按一次退出海风文库", Toast.LENGTH_SHORT).show();
    } else {
      finish();
    }
  }

  public void onReaderBack() {
    // The reader page may handle back itself through window.hfSystemBack. evaluateJavascript
    // returns a JSON-encoded result, so a string arrives quoted, which is why contains is used.
    // When the hook is missing the expression yields 'close' and the reader closes.
    if (!readerOpen) return;
    WebView web = getBridge().getWebView();
    web.evaluateJavascript("window.hfSystemBack ? window.hfSystemBack() : 'close'", value -> {
      if (value != null && value.contains("close")) closeReader();
    });
  }

  public void openLogin(String redirect) {
    // Remembers whether login started from the reader, so finishLogin returns there afterwards.
    pendingReader = readerOpen;
    // An empty or null redirect becomes the account page. The value is URL-encoded into
    // redirect_to; for example ORIGIN + "/bookshelf/" is passed with its colon and slashes
    // percent-encoded.
    String next = redirect == null || redirect.isEmpty() ? ORIGIN + "/account/" : redirect;
    loginReturn = next;
    showLogin(ORIGIN + "/login/?redirect_to=" + Uri.encode(next));
  }

  public void setChrome(boolean night, String color) {
    // Night mode uses dark bars with light icons. A null or empty colour falls back to the mode's
    // default, and an unparseable one is handled in paintBars.
    String fallback = night ? "#1C1C1C" : "#FFFFFF";
    String target = color == null || color.isEmpty() ? fallback : color;
    boolean dark = !night;
    paintBars(target, dark);
    View decor = getWindow().getDecorView();
    // The repaints after 120 ms and 500 ms apply only if the reader is still open, so closing the
    // reader in between is not undone by the reader colours.
    decor.postDelayed(() -> {
      if (readerOpen) paintBars(target, dark);
    }, 120);
    decor.postDelayed(() -> {
      if (readerOpen) paintBars(target, dark);
    }, 500);
  }

  public void noteShelfChanged() {
    // The flag stays set unless the shelf is visible at its root now; otherwise reveal or
    // onPageFinished performs the reload later.
    shelfDirty = true;
    Pane shelf = panes.get("shelf");
    if ("shelf".equals(currentTab) && !readerOpen && shelf != null
      && !isInner(shelf.url, shelf)) {
      shelfDirty = false;
      reloadPane("shelf");
    }
  }

  public void openReader(String url) {
    // An empty URL is ignored, and reopening the chapter already shown does not reload the reader.
    if (url == null || url.isEmpty()) return;
    if (readerOpen && url.equals(readerUrl)) return;
    readerUrl = url;
    readerOpen = true;
    // The login overlay, pages, tab bar and back button are hidden because the reader takes the
    // whole stage.
    hideLogin();
    hidePages();
    tabBar.setVisibility(View.GONE);
    back.setVisibility(View.GONE);
    WebView web = getBridge().getWebView();
    web.setVisibility(View.VISIBLE);
    web.bringToFront();
    // The chapter URL is encoded into the query of the reader page, which the Capacitor bridge
    // serves from the local host.
    web.loadUrl("https://localhost/reader.html?url=" + Uri.encode(url));
  }

  private void closeReader() {
    readerOpen = false;
    readerUrl = "";
    getBridge().getWebView().setVisibility(View.GONE);
    // Bars are painted light at once and again after 200 ms if the reader is still closed, which
    // overrides a reader repaint that arrives late.
    paintBars(false);
    getWindow().getDecorView().postDelayed(() -> {
      if (!readerOpen) paintBars(false);
    }, 200);
    // Re-shows the current tab so its pane, gate or segment bar and chrome come back.
    showTab(currentTab);
  }

  private void buildShell() {
    WebView bridge = getBridge().getWebView();
    // The bridge WebView is detached from the layout Capacitor gave it, because a view can have
    // only one parent and stage adds it below.
    ViewParent webParent = bridge.getParent();
    if (webParent instanceof ViewGroup) ((ViewGroup) webParent).removeView(bridge);
    // The bridge gets the same settings and early script as the panes, under the pane id "reader".
    prepareWeb(bridge, "reader");
    bridge.setVisibility(View.GONE);
    // Only the pane records are created here; their WebViews are created on first use by ensure.
    panes.put("home", new Pane("home", ORIGIN + "/"));
    panes.put("shelf", new Pane("shelf", ORIGIN + "/bookshelf/"));
    panes.put("community", new Pane("community", ORIGIN + "/community/"));
    panes.put("mail", new Pane("mail", ORIGIN + "/messages/"));
    panes.put("notes", new Pane("notes", ORIGIN + "/notifications/"));
    panes.put("account", new Pane("account", ORIGIN + "/account/"));
    panes.put("login", new Pane("login", ORIGIN + "/login/"));

    FrameLayout root = new FrameLayout(this);
    shellRoot = root;
    root.setBackgroundColor(Color.WHITE);
    // The root is padded by the system bars and cutout, and at the bottom by whichever is larger,
    // the navigation bar or the keyboard. For example a 48 px bar with an 800 px keyboard gives
    // 800 px, so the tab bar sits above the keyboard. The returned insets are zeroed so the
    // WebViews do not pad for them again.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(
        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
      int bottom = Math.max(bars.bottom, keyboard.bottom);
      view.setPadding(bars.left, bars.top, bars.right, bottom);
      return new WindowInsetsCompat.Builder(insets)
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.NONE)
        .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
        .build();
    });
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setBackgroundColor(Color.WHITE);
    stage = new FrameLayout(this);
    stage.setBackgroundColor(Color.WHITE);
    stage.setClipChildren(true);
    // Weight 1 with zero height lets the stage take all height left above the divider and the 56
    // dp tab bar.
    column.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    tabBar = tabBar();
    View navigationDivider = new View(this);
    navigationDivider.setBackgroundColor(Color.parseColor("#E6E6E6"));
    navigationDivider.setElevation(dp(16));
    column.addView(navigationDivider,
      new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(1))));
    tabBar.setElevation(dp(16));
    column.addView(tabBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
    root.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // The bridge is added first, so it starts at the bottom of the stage until openReader brings
    // it forward.
    stage.addView(bridge, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    segment = segmentBar();
    segment.setVisibility(View.GONE);
    segment.setElevation(dp(20));
    // The 48 dp height matches the top margin that layoutPages gives the mail and notes panes
    // while the segment bar shows.
    stage.addView(segment, new FrameLayout.LayoutParams(MATCH_PARENT, dp(48), Gravity.TOP));
    // The gate is not kept in a field; gateView finds it again by its "gate" tag.
    stage.addView(gate(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    back = backButton();
    back.setElevation(dp(24));
    FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.START);
    backParams.leftMargin = dp(8);
    backParams.topMargin = dp(8);
    stage.addView(back, backParams);
    logout = logoutButton();
    // logoutButton has already set its own top-end layout params.
    stage.addView(logout, logout.getLayoutParams());
    posting = new TextView(this);
    posting.setText("正在打开发帖…");
    posting.setTextColor(Color.WHITE);
    posting.setBackgroundColor(Color.parseColor("#4b5763"));
    posting.setPadding(dp(16), dp(10), dp(16), dp(10));
    posting.setVisibility(View.GONE);
    posting.setElevation(dp(24));
    FrameLayout.LayoutParams postParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    postParams.topMargin = dp(12);
    stage.addView(posting, postParams);

    splash = new FrameLayout(this);
    splash.setBackgroundColor(Color.WHITE);
    splash.setClickable(true);
    splash.setElevation(dp(30));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.haifeng_mark);
    mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
    splash.addView(mark, new FrameLayout.LayoutParams(dp(96), dp(96), Gravity.CENTER));
    // The splash is added to root after the column, so it covers the tab bar as well as the stage.
    root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);
    // Asks for insets again now that the content view is set, so the padding listener runs on the
    // new root.
    ViewCompat.requestApplyInsets(root);
    // Every stage layout change recomputes pane widths, so rotation or resizing keeps the width
    // cap current.
    stage.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> layoutPages());
  }

  /**
   * The order in which tabs are added here is the order that styleTabs walks the bar's children.
   */
  private LinearLayout tabBar() {
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setBackgroundColor(Color.WHITE);
    bar.setGravity(Gravity.CENTER);
    addTab(bar, "home", "首页");
    addTab(bar, "shelf", "书架");
    addTab(bar, "community", "社区");
    addTab(bar, "mail", "消息");
    addTab(bar, "account", "我的");
    return bar;
  }

  /**
   * Each tab is a FrameLayout wrapping a TextView tagged with the tab id, which styleTabs reads;
   * only the mail tab also holds the unread dot.
   */
  private void addTab(LinearLayout bar, String id, String label) {
    FrameLayout wrap = new FrameLayout(this);
    TextView text = new TextView(this);
    text.setText(label);
    text.setGravity(Gravity.CENTER);
    text.setTextSize(15);
    text.setTag(id);
    text.setBackgroundColor(Color.WHITE);
    text.setOnClickListener(view -> showTab(id));
    wrap.setBackgroundColor(Color.WHITE);
    wrap.addView(text, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    if ("mail".equals(id)) {
      mailDot = new View(this);
      mailDot.setBackgroundResource(R.drawable.dot);
      mailDot.setVisibility(View.GONE);
      FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dp(8), dp(8), Gravity.END | Gravity.TOP);
      dotParams.rightMargin = dp(18);
      dotParams.topMargin = dp(10);
      wrap.addView(mailDot, dotParams);
    }
    bar.addView(wrap, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
  }

  /**
   * The two segments are tagged with the pane ids that mailSub can take.
   */
  private LinearLayout segmentBar() {
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setBackgroundColor(Color.WHITE);
    bar.setGravity(Gravity.CENTER);
    addSegment(bar, "mail", "私信");
    addSegment(bar, "notes", "通知");
    return bar;
  }

  /**
   * A tap changes mailSub first and then re-shows the mail tab, which reveals that sub-pane and
   * restyles the segments.
   */
  private void addSegment(LinearLayout bar, String id, String label) {
    TextView text = new TextView(this);
    text.setText(label);
    text.setGravity(Gravity.CENTER);
    text.setTextSize(15);
    text.setTag(id);
    text.setBackgroundColor(Color.WHITE);
    text.setOnClickListener(view -> {
      mailSub = id;
      showTab("mail");
    });
    bar.addView(text, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
  }

  /**
   * The gate covers the stage for guests on shelf or mail. It is clickable so taps do not reach
   * panes beneath, and it is found again through its tag.
   */
  private LinearLayout gate() {
    LinearLayout box = new LinearLayout(this);
    box.setId(View.generateViewId());
    box.setTag("gate");
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setBackgroundColor(Color.WHITE);
    box.setWillNotDraw(false);
    box.setElevation(dp(12));
    box.setVisibility(View.GONE);
    TextView message = new TextView(this);
    message.setTag("gate-message");
    message.setBackground(null);
    message.setText("登录后才能看私信和通知");
    message.setTextColor(Color.parseColor("#1A1A1A"));
    message.setTextSize(16);
    message.setGravity(Gravity.CENTER);
    box.addView(message);
    TextView button = new TextView(this);
    button.setTag("gate-button");
    button.setText("去登录");
    button.setTextColor(Color.WHITE);
    button.setGravity(Gravity.CENTER);
    button.setTextSize(16);
    GradientDrawable buttonBg = new GradientDrawable();
    buttonBg.setColor(Color.parseColor("#4b5763"));
    buttonBg.setCornerRadius(dp(8));
    button.setBackground(buttonBg);
    button.setPadding(dp(28), dp(12), dp(28), dp(12));
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    buttonParams.topMargin = dp(16);
    // The login redirect depends on which content the gate blocked; see gateTarget.
    button.setOnClickListener(view -> openLogin(gateTarget()));
    box.addView(button, buttonParams);
    box.setClickable(true);
    return box;
  }

  /**
   * Picks the page to return to after login. For example, with gateTab "mail" and mailSub "notes"
   * it returns the notifications page, and with gateTab "shelf" it returns the bookshelf.
   */
  private String gateTarget() {
    if ("shelf".equals(gateTab)) return ORIGIN + "/bookshelf/";
    return "notes".equals(mailSub) ? ORIGIN + "/notifications/" : ORIGIN + "/messages/";
  }
  /**
   * Set by showGate; defaults to mail.
   */
  private String gateTab = "mail";

  private void showGate(String tab) {
    // Records the tab so gateTarget and the message match what was blocked.
    gateTab = tab;
    View gate = gateView();
    if (gate == null) return;
    TextView message = gate.findViewWithTag("gate-message");
    if (message != null) {
      message.setText("shelf".equals(tab) ? "登录后才能看书架" : "登录后才能看私信和通知");
    }
    gate.setVisibility(View.VISIBLE);
    gate.bringToFront();
  }

  /**
   * The button does not load the logout URL in a WebView but sends it through beginLogout, which
   * clears the local session afterwards.
   */
  private TextView logoutButton() {
    TextView button = new TextView(this);
    button.setText("退出");
    button.setGravity(Gravity.CENTER);
    button.setTextSize(15);
    button.setTextColor(Color.WHITE);
    GradientDrawable buttonBg = new GradientDrawable();
    buttonBg.setColor(Color.parseColor("#4b5763"));
    buttonBg.setCornerRadius(dp(8));
    button.setBackground(buttonBg);
    button.setPadding(dp(16), dp(8), dp(16), dp(8));
    button.setElevation(dp(24));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
    params.topMargin = dp(8);
    params.rightMargin = dp(8);
    button.setLayoutParams(params);
    button.setVisibility(View.GONE);
    button.setOnClickListener(view -> beginLogout(ORIGIN + "/fictioneer-logout?redirect_to=" + Uri.encode(ORIGIN + "/account/")));
    return button;
  }

  /**
   * Taps go through onBackPressed, so the on-screen arrow follows the same priority order as the
   * system back.
   */
  private TextView backButton() {
    TextView button = new TextView(this);
    button.setText("←");
    button.setGravity(Gravity.CENTER);
    button.setTextSize(20);
    button.setTextColor(Color.parseColor("#1A1A1A"));
    GradientDrawable icon = new GradientDrawable();
    icon.setColor(Color.WHITE);
    icon.setCornerRadius(dp(20));
    icon.setStroke(dp(1), Color.parseColor("#E6E6E6"));
    button.setBackground(icon);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(40), dp(40));
    params.leftMargin = dp(8);
    params.topMargin = dp(8);
    button.setLayoutParams(params);
    button.setVisibility(View.GONE);
    button.setOnClickListener(view -> onBackPressed());
    return button;
  }

  private void showTab(String id) {
    // Any open reader is closed without closeReader, which would call showTab again.
    if (readerOpen) {
      readerOpen = false;
      getBridge().getWebView().setVisibility(View.GONE);
      paintBars(false);
    }
    if (loginOpen) hideLogin();
    currentTab = id;
    hidePages();
    // Guests get the gate instead of the shelf or mail panes.
    if (("mail".equals(id) || "shelf".equals(id)) && !loggedIn()) {
      showGate(id);
    } else if ("mail".equals(id)) {
      segment.setVisibility(View.VISIBLE);
      styleSegments();
      reveal(mailSub);
    } else {
      reveal(id);
    }
    styleTabs();
    updateChrome();
    // The tab is saved only while signed in, so a guest's choice is never restored.
    if (loggedIn()) {
      SharedPreferences saved = getSharedPreferences(PREFS, MODE_PRIVATE);
      saved.edit().putString("tab", id).apply();
    }
  }

  /**
   * The WebView is created lazily; the first reveal loads the root, and later reveals keep
   * whatever page the pane is on.
   */
  private void reveal(String id) {
    Pane pane = panes.get(id);
    if (pane == null) return;
    ensure(pane);
    if (pane.web.getParent() == null) {
      stage.addView(pane.web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }
    // Elevation is reset because parkBehind may have raised this pane as a cover.
    pane.web.setElevation(0);
    pane.web.setVisibility(View.VISIBLE);
    pane.web.bringToFront();
    if (!pane.loaded) {
      pane.loaded = true;
      pane.web.loadUrl(pane.root);
    } else if ("shelf".equals(id) && shelfDirty && !isInner(pane.url, pane)) {
      shelfDirty = false;
      pane.web.loadUrl(pane.root);
    }
    layoutPages();
  }

  /**
   * Builds each pane's WebView only once. Every one gets its own HfJs interface and a SiteClient
   * bound to the pane, and is inserted at index 0 so overlays stay above it.
   */
  private void ensure(Pane pane) {
    if (pane.web != null) return;
    WebView web = new WebView(this);
    prepareWeb(web, pane.id);
    web.addJavascriptInterface(new HfJs(), "HfAndroid");
    web.setWebViewClient(new SiteClient(pane));
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // Progress reports are the earliest hook after a login. They do nothing while signed out,
        // while activation blocks handoff, or at zero progress.
        if (progress <= 0 || !loggedIn() || blockAutoHandoff()) return;
        if ("login".equals(pane.id)) {
          // The login pane hands off only while it is the visible overlay.
          if (loginOpen) beginHandoff(loginDestination(pane.url));
        } else if (isAuth(pane.url) && !pane.leavingAuth) {
          pane.leavingAuth = true;
          sawLogin = true;
          refreshOtherPanes(pane.id);
          rescueAuthPanes(pane.id);
          view.loadUrl(pane.root);
        }
      }
    });
    pane.web = web;
    stage.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  /**
   * The same settings apply to every pane and to the bridge; file and content access stay off, and
   * popup windows are not supported.
   */
  private void prepareWeb(WebView web, String paneId) {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setSupportMultipleWindows(false);
    String agent = settings.getUserAgentString();
    // The UA marker is appended only if missing, so running this again on the same WebView does
    // not repeat it.
    if (agent != null && !agent.contains("HfwenApp/1.0")) {
      settings.setUserAgentString(agent + " HfwenApp/1.0");
    }
    web.setBackgroundColor(Color.WHITE);
    web.setVerticalScrollBarEnabled(false);
    web.setHorizontalScrollBarEnabled(false);
    web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    // Third-party cookies are accepted for each WebView because the session lives in cookies.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    installEarlyScript(web, paneId);
  }

  private void installEarlyScript(WebView web, String paneId) {
    // Without document-start support the script is not preinstalled; onPageStarted still injects
    // EARLY on each page.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      return;
    }
    // The script runs only on documents from ORIGIN or its subdomains.
    Set<String> origins = new HashSet<>();
    origins.add(ORIGIN);
    origins.add("https://*.library.example");
    try {
      // paneId is placed inside single quotes unescaped; every caller passes a fixed pane id.
      WebViewCompat.addDocumentStartJavaScript(web,
        "window.__hfPaneId='" + paneId + "';" + EARLY, origins);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Hides every created pane WebView, the gate and the segment bar; the reader and overlays are
   * handled by their callers.
   */
  private void hidePages() {
    for (Pane pane : panes.values()) {
      if (pane.web != null) pane.web.setVisibility(View.GONE);
    }
    gateView().setVisibility(View.GONE);
    segment.setVisibility(View.GONE);
  }

  /**
   * Loads the login page hidden behind the current view. It stays loginPending until the page
   * reports a painted login card, which leads to revealLoginForm, and any earlier handoff state is
   * reset.
   */
  private void showLogin(String url) {
    Pane pane = panes.get("login");
    ensure(pane);
    loginPending = true;
    loginOpen = false;
    awaitingTarget = false;
    handoffPaneId = "";
    pane.web.setElevation(0);
    pane.web.setVisibility(View.VISIBLE);
    pane.web.loadUrl(url);
    parkBehind(pane.web);
    updateChrome();
  }

  // Loads a pane out of sight by raising the reader, or else the current tab's pane, above it.
  private void parkBehind(WebView loading) {
    loading.setElevation(0);
    if (readerOpen) getBridge().getWebView().bringToFront();
    // On the mail tab the covering pane is the selected sub-pane, not a pane named mail.
    String coverId = "mail".equals(currentTab) ? mailSub : currentTab;
    Pane cover = panes.get(coverId);
    // Raising the cover to 6 dp keeps it above the loading view however later bringToFront calls
    // reorder them.
    if (cover != null && cover.web != null && cover.web != loading) {
      cover.web.setElevation(dp(6));
      cover.web.bringToFront();
    }
    View gate = gateView();
    // The gate and segment bar are raised again so the cover does not hide them.
    if (gate.getVisibility() == View.VISIBLE) gate.bringToFront();
    if (segment.getVisibility() == View.VISIBLE) segment.bringToFront();
  }

  private void revealLoginForm() {
    // Does nothing if the load was cancelled or already revealed in the meantime.
    if (!loginPending) return;
    Pane pane = panes.get("login");
    if (pane == null || pane.web == null) return;
    loginPending = false;
    loginOpen = true;
    String coverId = "mail".equals(currentTab) ? mailSub : currentTab;
    Pane cover = panes.get(coverId);
    // The cover pane drops back to 0 dp and the login pane rises to 18 dp, so login is on top.
    if (cover != null && cover.web != null) cover.web.setElevation(0);
    gateView().setVisibility(View.GONE);
    pane.web.setElevation(dp(18));
    pane.web.setVisibility(View.VISIBLE);
    pane.web.bringToFront();
    back.bringToFront();
    updateChrome();
  }

  /**
   * Used by back while the login page is still loading out of sight; the cover is lowered again
   * and any activation in progress is dropped.
   */
  private void cancelLoginLoad() {
    loginPending = false;
    Pane pane = panes.get("login");
    if (pane != null && pane.web != null) {
      pane.web.stopLoading();
      pane.web.setElevation(0);
      pane.web.setVisibility(View.GONE);
    }
    dropCoverElevation();
    activationPending = false;
    activationLock = false;
    // A guest who was on shelf or mail sees the gate again.
    if (("shelf".equals(currentTab) || "mail".equals(currentTab)) && !loggedIn()) {
      showGate(currentTab);
    }
  }

  /**
   * Closes the login overlay, visible or pending, and clears both activation flags.
   */
  private void hideLogin() {
    loginOpen = false;
    loginPending = false;
    Pane pane = panes.get("login");
    if (pane != null && pane.web != null) {
      pane.web.setElevation(0);
      pane.web.setVisibility(View.GONE);
    }
    dropCoverElevation();
    activationPending = false;
    activationLock = false;
    updateChrome();
  }

  /**
   * Resets the elevation that parkBehind gave the current tab's pane.
   */
  private void dropCoverElevation() {
    String coverId = "mail".equals(currentTab) ? mailSub : currentTab;
    Pane cover = panes.get(coverId);
    if (cover != null && cover.web != null) cover.web.setElevation(0);
  }

  /**
   * Keeps the login pane and back button above a pane loading underneath; it does nothing when the
   * login pane is not visible.
   */
  private void keepLoginOnTop() {
    Pane pane = panes.get("login");
    if (pane == null || pane.web == null || pane.web.getVisibility() != View.VISIBLE) return;
    pane.web.bringToFront();
    back.bringToFront();
  }

  /**
   * Uses the login pane only when the account tab is current and no login page is open or loading;
   * otherwise the account pane. leavingAuth is set so the auth-looking activation URL is not
   * redirected away. A repeat of the same pending URL is ignored. A URL off the site's hosts is
   * opened as any other such link: an http(s) one in an external app, others not at all.
   */
  private void openActivation(String url) {
    if (url == null || url.isEmpty()) return;
    if (!ourHost(url)) {
      if (url.startsWith("http")) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      return;
    }
    // Repeated requests for the same activation link while it is still loading are ignored.
    if (activationPending && url.equals(activationUrl)) return;
    activationUrl = url;
    activationPending = true;
    activationLock = true;
    // For example, on the account tab with no login open the login pane is used; on any other tab,
    // or with login open or pending, the account pane is used.
    String paneId = loginOpen || loginPending || !"account".equals(currentTab)
      ? "account" : "login";
    Pane pane = panes.get(paneId);
    if (pane == null) {
      activationPending = false;
      return;
    }
    activationPane = paneId;
    ensure(pane);
    // loaded is set so that a later reveal does not replace the activation page with the pane
    // root.
    pane.loaded = true;
    pane.leavingAuth = true;
    pane.web.setElevation(0);
    pane.web.setVisibility(View.VISIBLE);
    pane.web.loadUrl(url);
    // A login-pane activation loads behind the current view; an account-pane activation loads
    // under the login overlay.
    if ("login".equals(paneId)) parkBehind(pane.web);
    else keepLoginOnTop();
  }

  private void revealActivation() {
    // Runs when the page reports that it is an activation page; the lock stays set so automatic
    // handoff keeps waiting.
    if (!activationPending) return;
    Pane pane = panes.get(activationPane);
    if (pane == null || pane.web == null) return;
    activationPending = false;
    activationLock = true;
    loginPending = false;
    // The activation page is treated as the login overlay, so back and updateChrome handle it that
    // way.
    loginOpen = true;
    dropCoverElevation();
    // When the activation is in the account pane, the login pane is hidden so it no longer covers
    // it.
    if (!"login".equals(activationPane)) {
      Pane login = panes.get("login");
      if (login != null && login.web != null) {
        login.web.setElevation(0);
        login.web.setVisibility(View.GONE);
      }
    }
    gateView().setVisibility(View.GONE);
    pane.web.setElevation(dp(18));
    pane.web.setVisibility(View.VISIBLE);
    pane.web.bringToFront();
    back.bringToFront();
    updateChrome();
  }

  /**
   * True whenever an activation link is loading or shown; handoffs and the first-login refresh
   * wait for it.
   */
  private boolean blockAutoHandoff() {
    return activationPending || activationLock;
  }

  /**
   * Leaving the activation page ends the lock. When it sat in the account pane, the overlay state
   * is dropped as well and that pane is shown as the account tab.
   */
  private void releaseActivationForNavigation() {
    activationLock = false;
    if (!"login".equals(activationPane)) showTab("account");
  }

  private void finishLogin(String landed) {
    // Two paths: a login opened from the reader returns to the reader, and any other login starts
    // a handoff to a tab.
    if (blockAutoHandoff()) return;
    if (pendingReader) {
      // The reader path acts only while the overlay is open or a handoff has started.
      if (!loginOpen && !awaitingTarget) return;
      loginOpen = false;
      awaitingTarget = false;
      Pane pane = panes.get("login");
      if (pane != null && pane.web != null) {
        pane.web.stopLoading();
        pane.web.setVisibility(View.GONE);
      }
      pendingReader = false;
      // The other panes are reloaded so they pick up the new session before the user leaves the
      // reader.
      sawLogin = loggedIn();
      refreshOtherPanes("");
      rescueAuthPanes("");
      readerOpen = true;
      getBridge().getWebView().setVisibility(View.VISIBLE);
      getBridge().getWebView().bringToFront();
      tabBar.setVisibility(View.GONE);
      // Asks the reader page, if it defines the hook, to reload its follow state for the signed-in
      // user.
      getBridge().getWebView().evaluateJavascript("window.hfRefreshFollow && window.hfRefreshFollow()", null);
      updateChrome();
      return;
    }
    if (loginOpen || awaitingTarget) {
      // A handoff already in progress is left to finish.
      if (awaitingTarget) return;
      beginHandoff(landed);
    }
  }

  // Loads the destination pane under the open login page; it is shown once its content is ready.
  private void beginHandoff(String landed) {
    // A handoff is skipped while activation is in progress.
    if (blockAutoHandoff()) return;
    // Starts at most once per login, and only while the login overlay is visible.
    if (awaitingTarget || !loginOpen) return;
    if (pendingReader) {
      finishLogin(landed);
      return;
    }
    awaitingTarget = true;
    sawLogin = loggedIn();
    // An empty landing URL falls back to the redirect from openLogin.
    String rawTarget = landed == null || landed.isEmpty() ? loginReturn : landed;
    // For example, a target of ORIGIN + "/notifications/" gives "notes", and a mailSub set to
    // match makes the mail tab show that sub-pane.
    String paneId = tabForLanded(rawTarget);
    handoffPaneId = paneId;
    if ("notes".equals(paneId)) mailSub = "notes";
    if ("mail".equals(paneId)) mailSub = "mail";
    Pane login = panes.get("login");
    if (login != null && login.web != null) {
      // Stops the login page's own navigation so it does not keep loading while the target is
      // prepared.
      login.web.evaluateJavascript("try{window.stop()}catch(e){}", null);
    }
    refreshOtherPanes(paneId);
    rescueAuthPanes(paneId);
    Pane pane = panes.get(paneId);
    if (pane == null) {
      awaitingTarget = false;
      return;
    }
    ensure(pane);
    pane.leavingAuth = true;
    pane.loaded = true;
    // url is cleared so revealHandoff cannot accept a page the pane showed before this load.
    pane.url = "";
    // Loading the root here already refreshes the shelf, so no second reload is needed.
    if ("shelf".equals(paneId)) shelfDirty = false;
    pane.web.setElevation(0);
    pane.web.setVisibility(View.VISIBLE);
    String target = pane.root;
    // Community keeps a deep target; for example a login started from /community/new/ returns
    // there instead of to the community root.
    if ("community".equals(paneId) && !path(rawTarget).equals(path(pane.root))) {
      target = rawTarget;
    }
    pane.web.loadUrl(target);
    // The login page and back button stay above the destination while it loads.
    if (login != null && login.web != null) {
      login.web.bringToFront();
      back.bringToFront();
    }
  }

  private boolean revealHandoff() {
    // Returns false while no handoff is active or the target pane is still empty, blank, on an
    // auth page or in the backend; onSurfaceReady then lets the page report again.
    if (!awaitingTarget) return false;
    Pane pane = panes.get(handoffPaneId);
    if (pane == null || pane.web == null) return false;
    if (pane.url == null || pane.url.isEmpty() || "about:blank".equals(pane.url)
      || isAuth(pane.url) || isBackend(pane.url)) return false;
    awaitingTarget = false;
    loginOpen = false;
    loginPending = false;
    Pane login = panes.get("login");
    if (login != null && login.web != null) {
      login.web.setElevation(0);
      login.web.stopLoading();
      login.web.setVisibility(View.GONE);
    }
    // The notes pane belongs to the mail tab.
    String tab = "notes".equals(handoffPaneId) ? "mail" : handoffPaneId;
    currentTab = tab;
    // All other panes are hidden and lowered so only the destination remains visible.
    for (Pane item : panes.values()) {
      if (item.web != null && item != pane) {
        item.web.setElevation(0);
        item.web.setVisibility(View.GONE);
      }
    }
    gateView().setVisibility(View.GONE);
    if ("mail".equals(tab)) {
      segment.setVisibility(View.VISIBLE);
      styleSegments();
    } else {
      segment.setVisibility(View.GONE);
    }
    pane.web.setVisibility(View.VISIBLE);
    pane.web.bringToFront();
    styleTabs();
    updateChrome();
    layoutPages();
    // Saves the landing tab as if the user had picked it.
    if (loggedIn()) getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("tab", tab).apply();
    return true;
  }

  private String loginDestination(String fallback) {
    // A redirect_to in the URL wins over the stored loginReturn, and the account page is the last
    // fallback.
    if (fallback != null && fallback.contains("redirect_to=")) return redirectTarget(fallback);
    if (loginReturn != null && !loginReturn.isEmpty()) return loginReturn;
    return ORIGIN + "/account/";
  }

  /**
   * Plain substring checks in a fixed order, so a URL containing both "/bookshelf" and "/account"
   * maps to shelf. A null URL keeps the current tab, and an unmatched one gives home.
   */
  private String tabForLanded(String url) {
    if (url == null) return currentTab;
    if (url.contains("/bookshelf")) return "shelf";
    if (url.contains("/notifications")) return "notes";
    if (url.contains("/messages")) return "mail";
    if (url.contains("/account")) return "account";
    if (url.contains("/community")) return "community";
    return "home";
  }

  /**
   * Reloads the roots of loaded panes other than the active one so they render with the current
   * session. The login pane is not in the list, and unloaded panes load fresh on first reveal
   * anyway.
   */
  private void refreshOtherPanes(String activeId) {
    String[] ids = {"home", "shelf", "community", "account", "mail", "notes"};
    for (String id : ids) {
      if (id.equals(activeId)) continue;
      // The pane showing an activation page is left alone.
      if ((activationPending || activationLock) && id.equals(activationPane)) continue;
      Pane pane = panes.get(id);
      if (pane != null && pane.loaded && pane.web != null) {
        pane.web.loadUrl(pane.root);
      }
    }
  }

  private void rescueAuthPanes(String activeId) {
    // Only while signed in: any loaded pane left on an auth page, or on a wp-admin screen without
    // the staff desk, is sent back to its root once.
    if (!loggedIn()) return;
    for (Pane pane : panes.values()) {
      if (pane.id.equals(activeId) || "login".equals(pane.id)) continue;
      if (pane.web == null || !pane.loaded) continue;
      // With the staff desk on, wp-admin stays open.
      if (isAdminScreen(pane.url)) {
        if (!staffDesk && !pane.leavingAuth) {
          pane.leavingAuth = true;
          pane.web.loadUrl(pane.root);
        }
      } else if (isAuth(pane.url) && !pane.leavingAuth) {
        pane.leavingAuth = true;
        pane.web.loadUrl(pane.root);
      }
    }
  }

  /**
   * Gives the safe post-login target. For example "/login/?redirect_to=%2Fbookshelf%2F" gives
   * ORIGIN + "/bookshelf/". A missing, off-site, backend, auth or logout target, or a parse error,
   * gives the account page.
   */
  private String redirectTarget(String fallback) {
    if (fallback == null || fallback.isEmpty()) return ORIGIN + "/account/";
    try {
      String target = Uri.parse(fallback).getQueryParameter("redirect_to");
      if (target == null || target.isEmpty()) return ORIGIN + "/account/";
      if (target.startsWith("/")) target = ORIGIN + target;
      if (!ourHost(target) || isBackend(target) || isAuth(target) || isLogout(target)) {
        return ORIGIN + "/account/";
      }
      return target;
    } catch (Exception ex) {
      return ORIGIN + "/account/";
    }
  }

  private void routeAwayFromBackend() {
    // sawLogin is never cleared here; it only becomes true when signed in.
    sawLogin = loggedIn() || sawLogin;
    // Other panes are reloaded only while signed in, since a guest has no session to pick up.
    if (loggedIn()) refreshOtherPanes("account");
    reloadPane("account");
    showTab("account");
  }

  /**
   * Reacts only to the first signed-in page after sawLogin was false, such as a login completed
   * inside an ordinary pane, by refreshing the other panes once.
   */
  private void onMaybeLoggedIn(String activeId) {
    if (blockAutoHandoff()) return;
    if (loggedIn() && !sawLogin) {
      sawLogin = true;
      refreshOtherPanes(activeId);
    }
  }

  /**
   * Unlike reveal, always reloads the root even if the pane was already loaded, creating the
   * WebView if needed.
   */
  private void reloadPane(String id) {
    Pane pane = panes.get(id);
    if (pane == null) return;
    ensure(pane);
    pane.loaded = true;
    pane.web.loadUrl(pane.root);
  }

  private void beginLogout(String url) {
    // loggingOut lets only one logout run at a time; clearSession resets it.
    if (loggingOut) return;
    loggingOut = true;
    // Cookies are read on the UI thread before the worker thread starts.
    String cookie = CookieManager.getInstance().getCookie(ORIGIN + "/");
    new Thread(() -> {
      HttpURLConnection http = null;
      try {
        http = connect(url, cookie);
        // The response is read only to complete the request; failures are ignored, and the local
        // session is cleared either way.
        http.getResponseCode();
      } catch (Exception ignored) {
      } finally {
        if (http != null) http.disconnect();
      }
      runOnUiThread(this::clearSession);
    }).start();
  }

  /**
   * Follows redirects, and connect and read each time out after 12 s. The site's cookies go only to
   * the site's own hosts.
   */
  HttpURLConnection connect(String url, String cookie) throws IOException {
    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
    http.setInstanceFollowRedirects(true);
    http.setConnectTimeout(12000);
    http.setReadTimeout(12000);
    if (cookie != null && ourHost(url)) http.setRequestProperty("Cookie", cookie);
    return http;
  }

  private void clearSession() {
    // Pane reset runs in the cookie-removal callback, posted to the UI thread, so it happens only
    // after the cookies are gone.
    CookieManager.getInstance().removeAllCookies(done -> runOnUiThread(() -> {
      CookieManager.getInstance().flush();
      for (Pane pane : panes.values()) {
        // loaded is false and url is empty, so each pane reloads its root on its next reveal;
        // about:blank drops the old signed-in pages, and onPageFinished ignores it.
        pane.loaded = false;
        pane.url = "";
        if (pane.web != null) pane.web.loadUrl("about:blank");
      }
      readerOpen = false;
      loginOpen = false;
      pendingReader = false;
      shelfDirty = false;
      getBridge().getWebView().setVisibility(View.GONE);
      paintBars(false);
      if (mailDot != null) mailDot.setVisibility(View.GONE);
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("tab").apply();
      loggingOut = false;
      sawLogin = false;
      staffDesk = false;
      // The account tab is shown, and since the user is no longer signed in it loads the account
      // root as a guest.
      showTab("account");
    }));
  }

  private void onPaneFinished(Pane pane) {
    // The splash leaves when the pane the user is looking at first finishes loading; on the mail
    // tab that is the selected sub-pane.
    if (!splashGone && pane.id.equals(currentTab.equals("mail") ? mailSub : currentTab)) {
      hideSplash();
      if (!prewarmed) {
        prewarmed = true;
        // The community pane is loaded out of sight 1.5 s later, unless it is the current tab or
        // has already loaded.
        stage.postDelayed(() -> {
          if ("community".equals(currentTab)) return;
          Pane community = panes.get("community");
          ensure(community);
          if (community.loaded) return;
          community.loaded = true;
          community.web.setVisibility(View.GONE);
          community.web.loadUrl(community.root);
        }, 1500);
      }
    }
    updateChrome();
  }

  private void hideSplash() {
    // Repeat calls do nothing; the splash image is released because the splash is never shown
    // again.
    if (splashGone) return;
    splashGone = true;
    splash.setVisibility(View.GONE);
    splash.setElevation(0);
    View child = splash.getChildAt(0);
    if (child instanceof ImageView) ((ImageView) child).setImageDrawable(null);
    paintBars(readerOpen);
    // Also hides the Capacitor splash plugin's screen, if the bridge page has that plugin.
    getBridge().getWebView().evaluateJavascript("window.Capacitor&&Capacitor.Plugins.SplashScreen&&Capacitor.Plugins.SplashScreen.hide()", null);
  }

  /**
   * One client per pane, so every callback knows which pane's url and flags to update.
   */
  private final class SiteClient extends WebViewClient {
    private final Pane pane;

    private SiteClient(Pane pane) {
      this.pane = pane;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The checks run in order and the first match decides. Logout comes before everything.
      // Activation comes before the auth checks because an activation URL may also contain /login
      // or /register.
      String url = request.getUrl().toString();
      if (isLogout(url)) {
        beginLogout(url);
        return true;
      }
      if (request.isForMainFrame() && isActivation(url)) {
        // The activation pane may navigate freely while its activation is pending or shown.
        if (pane.id.equals(activationPane) && (activationPending || activationLock)) return false;
        view.post(() -> openActivation(url));
        return true;
      }
      // While the activation page is still loading hidden, navigation away from it is cancelled.
      if (request.isForMainFrame() && activationPending
        && pane.id.equals(activationPane) && leavesActivation(url)) {
        return true;
      }
      // Once shown, leaving the activation page releases the lock, and the navigation continues
      // through the checks below.
      if (request.isForMainFrame() && !activationPending && activationLock
        && pane.id.equals(activationPane) && leavesActivation(url)) {
        releaseActivationForNavigation();
      }
      if (request.isForMainFrame() && isWpLogin(url)) {
        view.post(() -> routeAwayFromBackend());
        return true;
      }
      // wp-admin screens load only when the staff desk is on; otherwise the navigation is
      // cancelled and the account tab is shown.
      if (request.isForMainFrame() && isAdminScreen(url)) {
        if (!staffDesk) view.post(() -> routeAwayFromBackend());
        return !staffDesk;
      }
      // Chapter links open in the reader from any frame, not only the main frame.
      if (isChapter(url)) {
        openReader(url);
        return true;
      }
      // Uploaded images are not opened as pages of their own.
      if (isLibraryImage(url)) {
        return true;
      }
      // A signed-in user heading to an auth page, or any navigation in the login pane while signed
      // in, is turned into a handoff or a return to the pane root.
      if (request.isForMainFrame() && loggedIn() && (isAuth(url) || "login".equals(pane.id))) {
        if ("login".equals(pane.id) && loginOpen) {
          view.post(() -> beginHandoff(loginDestination(url)));
          return true;
        } else if (!"login".equals(pane.id) && !pane.leavingAuth) {
          view.post(() -> handoffLogin(view, url));
          return true;
        }
      }
      // Off-site http(s) links open in another app; other schemes fall through to the WebView.
      if (url.startsWith("http") && !ourHost(url)) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
      return false;
    }

    /**
     * Returns true when it has taken over the navigation, which tells onPageStarted to stop. It
     * runs from several callbacks, so leavingAuth guards against acting twice.
     */
    private boolean handoffLogin(WebView view, String url) {
      if (blockAutoHandoff()) return false;
      if (url == null || !loggedIn() || isAdminScreen(url)) return false;
      boolean landedAuth = isAuth(url);
      if ("login".equals(pane.id)) {
        if (!loginOpen) return false;
        // From the login page, a landing on another auth page goes to that page's redirect target;
        // any other landing URL is used as is.
        beginHandoff(landedAuth ? loginDestination(url) : url);
        return true;
      }
      if (landedAuth && !pane.leavingAuth) {
        pane.leavingAuth = true;
        sawLogin = true;
        refreshOtherPanes(pane.id);
        rescueAuthPanes(pane.id);
        view.loadUrl(pane.root);
        return true;
      }
      // True only when the pane is already leaving an auth page and has landed on one again, so
      // the caller does no further work for that page.
      return pane.leavingAuth && landedAuth;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
      // pane.url tracks the page being loaded, because updateChrome, isInner and the handoff
      // checks all read it.
      if (url != null) pane.url = url;
      if (!activationPending && activationLock
        && pane.id.equals(activationPane) && leavesActivation(url)) {
        releaseActivationForNavigation();
      }
      // A pane loading for a handoff must not come above the login page.
      if (awaitingTarget && pane.id.equals(handoffPaneId)) keepLoginOnTop();
      if (activationPending && pane.id.equals(activationPane)) {
        if ("login".equals(activationPane)) parkBehind(view);
        else keepLoginOnTop();
      }
      if (handoffLogin(view, url)) return;
      if (url != null && isWpLogin(url)) {
        routeAwayFromBackend();
        return;
      }
      if (url != null && isAdminScreen(url)) {
        if (!staffDesk) routeAwayFromBackend();
        else updateChrome();
        return;
      }
      // Reinjects the early script on every page start, for WebViews without document-start
      // support; its window flags stop listeners from binding twice.
      view.evaluateJavascript("window.__hfPaneId='" + pane.id + "';" + EARLY, null);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
      if (url != null) pane.url = url;
      // While this pane is the handoff target, it stays under the login page and only reports
      // readiness.
      if (awaitingTarget && pane.id.equals(handoffPaneId)) {
        keepLoginOnTop();
        // Lets the page report content readiness for the handoff.
        view.evaluateJavascript("window.__hfHandoff=1;window.__hfSent='';", null);
        return;
      }
      // The login page became visible with a session, for example after a successful submit, so
      // the handoff starts.
      if ("login".equals(pane.id) && loginOpen && loggedIn() && !blockAutoHandoff()) {
        beginHandoff(loginDestination(url));
        return;
      }
      handoffLogin(view, url);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      // Catches URL changes that happen within the same document, such as history pushes, which do
      // not start a new page.
      if (url != null) pane.url = url;
      handoffLogin(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pane.url = url == null ? "" : url;
      // Blank pages loaded during logout are ignored.
      if ("about:blank".equals(pane.url)) return;
      if (isWpLogin(pane.url)) {
        routeAwayFromBackend();
        return;
      }
      if (isAdminScreen(pane.url)) {
        if (!staffDesk) routeAwayFromBackend();
        else onPaneFinished(pane);
        return;
      }
      if (awaitingTarget && pane.id.equals(handoffPaneId)) keepLoginOnTop();
      // The login pane gets no injection while signed in or during a handoff or a hidden load; a
      // guest's visible login page continues to the injection below.
      if ("login".equals(pane.id)) {
        if (loginOpen && loggedIn() && !blockAutoHandoff()) {
          beginHandoff(isAuth(pane.url) ? loginDestination(pane.url) : pane.url);
        }
        if (loggedIn() || awaitingTarget || loginPending) return;
      } else if (!blockAutoHandoff() && loggedIn() && isAuth(pane.url)) {
        if (!pane.leavingAuth) {
          pane.leavingAuth = true;
          sawLogin = true;
          refreshOtherPanes(pane.id);
          rescueAuthPanes(pane.id);
          view.loadUrl(pane.root);
        }
        return;
      }
      // leavingAuth is cleared once an ordinary page has finished loading.
      pane.leavingAuth = false;
      view.evaluateJavascript(INJECT, null);
      // The chrome-hiding script runs again after 700 ms, as does the staff probe.
      view.postDelayed(() -> view.evaluateJavascript(INJECT, null), 700);
      probeStaff(view);
      view.postDelayed(() -> probeStaff(view), 700);
      if ("mail".equals(pane.id) || "notes".equals(pane.id)) {
        view.evaluateJavascript(UNREAD, null);
      }
      // A dirty shelf that finishes at its root is reloaded once, unless it is the handoff target,
      // which beginHandoff has just loaded.
      if ("shelf".equals(pane.id) && shelfDirty && !awaitingTarget && !isInner(pane.url, pane)) {
        shelfDirty = false;
        view.loadUrl(pane.root);
        return;
      }
      onMaybeLoggedIn(pane.id);
      onPaneFinished(pane);
    }

    // Sets staffDesk when the account page links into wp-admin.
    private void probeStaff(WebView view) {
      // Probes only the account pane on an account page, not on admin or wp-login pages.
      if (!"account".equals(pane.id) || view == null || isAdminScreen(pane.url)
        || isWpLogin(pane.url) || pane.url == null || !pane.url.contains("/account")) return;
      view.evaluateJavascript(
        "(function () {\n" +
        "  var list = document.querySelector('.haifeng-center__action-list');\n" +
        "  if (!list) return false;\n" +
        "  var links = list.querySelectorAll('a[href]');\n" +
        "  for (var i = 0; i < links.length; i++) {\n" +
        "    var href = links[i].href || '';\n" +
        "    if (href.indexOf('/wp-admin') !== -1 && href.indexOf('admin-ajax.php') === -1 && href.indexOf('admin-post.php') === -1) return true;\n" +
        "  }\n" +
        "  return false;\n" +
        "})()\n", value -> {
          // The URL is checked again in the callback because the pane may have navigated
          // meanwhile. The value is JSON, so it is exactly "true" or "false".
          if (isAdminScreen(pane.url) || pane.url == null || !pane.url.contains("/account")) return;
          staffDesk = "true".equals(value);
        });
    }
  }

  /**
   * State of one site pane; root is fixed, while web, loaded and url change during its life.
   */
  private static final class Pane {
    final String id;
    final String root;
    /**
     * Null until ensure creates it.
     */
    WebView web;
    /**
     * Whether a load has been started; refreshOtherPanes and rescueAuthPanes skip panes where it
     * is false.
     */
    boolean loaded;
    /**
     * Set when the pane was sent away from an auth page, or deliberately to an activation page, so
     * the auth redirects do not act again; cleared by the next ordinary finish.
     */
    boolean leavingAuth;
    String url = "";

    Pane(String id, String root) {
      this.id = id;
      this.root = root;
    }
  }

  /**
   * Exposed to each pane's page as HfAndroid. JavascriptInterface methods run on a WebView
   * background thread, so each one posts its work to the UI thread.
   */
  public final class HfJs {
    @JavascriptInterface
    public void openingPost() {
      runOnUiThread(() -> {
        posting.setVisibility(View.VISIBLE);
        posting.bringToFront();
        posting.removeCallbacks(hidePosting);
        // Each call restarts the 1.8 s timer; for example calls at 0 s and 1 s keep the toast
        // until 2.8 s.
        posting.postDelayed(hidePosting, 1800);
      });
    }

    @JavascriptInterface
    public void unread(boolean has) {
      runOnUiThread(() -> {
        if (mailDot != null) mailDot.setVisibility(has ? View.VISIBLE : View.GONE);
      });
    }

    @JavascriptInterface
    public void shelfChanged() {
      runOnUiThread(() -> noteShelfChanged());
    }

    @JavascriptInterface
    public void contentReady() {
      runOnUiThread(() -> {
        // Only the home module's readiness ends the splash, and only while home is the current
        // tab.
        if (!splashGone && "home".equals(currentTab)) hideSplash();
      });
    }

    @JavascriptInterface
    public void openGateLogin() {
      runOnUiThread(() -> openLogin(ORIGIN + "/account/"));
    }

    @JavascriptInterface
    public void openActivation(String url) {
      runOnUiThread(() -> MainActivity.this.openActivation(url));
    }

    @JavascriptInterface
    public void openStaff(String url) {
      runOnUiThread(() -> {
        // Only wp-admin screens on the site's hosts are accepted; the staff desk is turned on
        // before loading so SiteClient does not redirect away.
        if (!ourHost(url) || !isAdminScreen(url)) return;
        staffDesk = true;
        Pane pane = panes.get("account");
        if (pane == null) return;
        ensure(pane);
        pane.loaded = true;
        pane.leavingAuth = false;
        currentTab = "account";
        pane.web.loadUrl(url);
      });
    }

    @JavascriptInterface
    public void surfaceReady(String paneId, String kind) {
      runOnUiThread(() -> onSurfaceReady(paneId, kind));
    }

  }

  /**
   * Dispatches each readiness report from the early script by its kind; a report that matches no
   * waiting state is ignored.
   */
  private void onSurfaceReady(String paneId, String kind) {
    if ("activation".equals(kind) && activationPending
      && paneId != null && paneId.equals(activationPane)) {
      revealActivation();
      return;
    }
    if ("login".equals(kind) && "login".equals(paneId)
      && loginPending && !loggedIn()) {
      revealLoginForm();
      return;
    }
    if ("content".equals(kind) && awaitingTarget
      && paneId != null && paneId.equals(handoffPaneId)) {
      // A failed reveal clears __hfSent, so the page's polling reports content again on a later
      // tick.
      if (!revealHandoff()) {
        // Not ready yet; let the page report again.
        Pane pending = panes.get(paneId);
        if (pending != null && pending.web != null) {
          pending.web.evaluateJavascript("window.__hfSent='';", null);
        }
      }
    }
  }

  /**
   * Pane widths are capped at 480 dp and centred when the stage is wider than 512 dp. For example
   * a 360 dp phone gets full width, and an 800 dp tablet gets a 480 dp column.
   */
  private void layoutPages() {
    int full = stage.getWidth();
    int cap = dp(480);
    int width = full > cap + dp(32) ? cap : FrameLayout.LayoutParams.MATCH_PARENT;
    // The segment inset is 48 dp only while the segment bar is visible.
    int segmentInset = segment.getVisibility() == View.VISIBLE ? dp(48) : 0;
    for (Pane pane : panes.values()) {
      if (pane.web == null || pane.web.getParent() == null) continue;
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pane.web.getLayoutParams();
      params.width = width;
      params.height = FrameLayout.LayoutParams.MATCH_PARENT;
      params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      // Mail and notes sit below the segment bar.
      params.topMargin = "mail".equals(pane.id) || "notes".equals(pane.id) ? segmentInset : 0;
      pane.web.setLayoutParams(params);
    }
    // The reader gets the same width cap and centring but keeps its own height.
    WebView bridge = getBridge().getWebView();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bridge.getLayoutParams();
    params.width = width;
    params.gravity = Gravity.CENTER_HORIZONTAL;
    bridge.setLayoutParams(params);
  }

  private void styleTabs() {
    // Assumes every tab wrap holds its TextView as first child, as addTab builds it.
    for (int i = 0; i < tabBar.getChildCount(); i++) {
      FrameLayout wrap = (FrameLayout) tabBar.getChildAt(i);
      TextView text = (TextView) wrap.getChildAt(0);
      boolean active = currentTab.equals(text.getTag());
      text.setTextColor(Color.parseColor(active ? "#1A1A1A" : "#8D8D8D"));
      text.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
  }

  private void styleSegments() {
    for (int i = 0; i < segment.getChildCount(); i++) {
      TextView text = (TextView) segment.getChildAt(i);
      boolean active = mailSub.equals(text.getTag());
      text.setTextColor(Color.parseColor(active ? "#1A1A1A" : "#8D8D8D"));
      text.setTypeface(active ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
  }

  /**
   * Recomputes the chrome from the visible URL. The tab bar hides on the compose page, the reader,
   * login and the keyboard. Back shows on login, inner pages and backend pages. Logout shows only
   * on the signed-in account tab outside admin screens.
   */
  private void updateChrome() {
    String url = visibleUrl();
    boolean compose = url.contains("/community/new");
    tabBar.setVisibility(compose || readerOpen || loginOpen || ime ? View.GONE : View.VISIBLE);
    boolean inner = (!readerOpen && isInner(url, visiblePane())) || isBackend(url);
    boolean chrome = loginOpen || inner;
    back.setVisibility(chrome ? View.VISIBLE : View.GONE);
    boolean showLogout = loggedIn() && "account".equals(currentTab) && !readerOpen
      && !loginOpen && !ime && !isAdminScreen(url);
    if (logout != null) logout.setVisibility(showLogout ? View.VISIBLE : View.GONE);
    // The raise order leaves the logout button on top, then back, the gate and the segment bar.
    if (segment.getVisibility() == View.VISIBLE) segment.bringToFront();
    View gate = gateView();
    if (gate != null && gate.getVisibility() == View.VISIBLE) gate.bringToFront();
    if (chrome) back.bringToFront();
    if (showLogout && logout != null) logout.bringToFront();
  }

  private void watchIme() {
    View root = getWindow().getDecorView();
    root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      Rect frame = new Rect();
      root.getWindowVisibleDisplayFrame(frame);
      // The keyboard counts as open when more than 140 dp of the window is hidden. For example, at
      // density 3 a 2400 px decor with a 1500 px visible frame differs by 900 px, which is over
      // 420.
      boolean open = root.getHeight() - frame.height() > dp(140);
      if (open != ime) {
        ime = open;
        updateChrome();
      }
    });
  }

  /**
   * The last painted bar colour and icon mode, reapplied in onResume.
   */
  private int barColor = Color.WHITE;
  private boolean barDarkIcons = true;

  /**
   * Dark means a #1C1C1C bar with light icons; otherwise a white bar with dark icons.
   */
  private void paintBars(boolean dark) {
    paintBars(dark ? "#1C1C1C" : "#FFFFFF", !dark);
  }

  private void paintBars(String color, boolean darkIcons) {
    // A null or empty colour paints white; an unparseable one paints white and forces dark icons
    // so they stay visible.
    int resolved = Color.WHITE;
    if (color != null && !color.isEmpty()) {
      try {
        resolved = Color.parseColor(color);
      } catch (IllegalArgumentException ignored) {
        darkIcons = true;
      }
    }
    barColor = resolved;
    barDarkIcons = darkIcons;
    Window window = getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
      | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(resolved);
    window.setNavigationBarColor(resolved);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    // The window background and shell root take the bar colour as well, so the padded inset areas
    // match the bars.
    window.setBackgroundDrawable(new ColorDrawable(resolved));
    if (shellRoot != null) shellRoot.setBackgroundColor(resolved);
    View decor = window.getDecorView();
    int flags = decor.getSystemUiVisibility();
    // Legacy fullscreen and hidden-navigation flags are cleared so the bars stay shown.
    flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
    flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    decor.setSystemUiVisibility(flags);
    // Content is drawn edge to edge; the root's insets listener pads it back inside the bars.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    if (controller != null) {
      controller.setAppearanceLightStatusBars(darkIcons);
      controller.setAppearanceLightNavigationBars(darkIcons);
    }
    if (shellRoot != null) ViewCompat.requestApplyInsets(shellRoot);
  }

  /**
   * Reads the cookie store on each call; either of the two session cookie names counts as signed
   * in.
   */
  boolean loggedIn() {
    String cookies = CookieManager.getInstance().getCookie(ORIGIN + "/");
    return cookies != null && (cookies.contains("wordpress_logged_in") || cookies.contains("fcnLoggedIn"));
  }

  private String visibleUrl() {
    // While the login overlay is open, the chrome follows the login page URL.
    if (loginOpen) {
      Pane pane = panes.get("login");
      return pane == null ? "" : pane.url;
    }
    Pane pane = visiblePane();
    return pane == null ? "" : pane.url;
  }

  private Pane visiblePane() {
    // Null for a guest on shelf or mail, where the gate is shown and no pane is visible.
    if (!loggedIn() && ("mail".equals(currentTab) || "shelf".equals(currentTab))) return null;
    return "mail".equals(currentTab) ? panes.get(mailSub) : panes.get(currentTab);
  }

  private View gateView() {
    return stage.findViewWithTag("gate");
  }

  /**
   * True when the URL's path differs from the pane root's path, ignoring a trailing slash. For
   * example a community URL with path /community/new/ compared with /community/ gives
   * "/community/new" against "/community", which is inner. Auth and blank pages never count as
   * inner.
   */
  private boolean isInner(String url, Pane pane) {
    if (pane == null || url == null || url.isEmpty() || "about:blank".equals(url)) return false;
    if (isAuth(url)) return false;
    return !path(url).equals(path(pane.root));
  }

  /**
   * Staying on the same link, another activation link or an auth URL with a query does not count
   * as leaving; anything else non-empty does.
   */
  private boolean leavesActivation(String url) {
    if (url == null || url.isEmpty()) return false;
    if (activationUrl != null && url.equals(activationUrl)) return false;
    if (isActivation(url)) return false;
    if (isAuth(url) && url.contains("?")) return false;
    return true;
  }

  private boolean isActivation(String target) {
    // Logout and backend URLs and off-site links never count, even if they carry a key.
    if (!ourHost(target) || isBackend(target) || isLogout(target)) return false;
    String url = target.toLowerCase();
    // Case-insensitive checks on the whole URL, including the query; a bare key= counts only next
    // to activation, /login or /register.
    return url.contains("activation_key") || url.contains("activation-key")
      || url.contains("action=activate") || url.contains("action=confirm")
      || url.contains("email-confirm") || (url.contains("key=")
      && (url.contains("activation") || url.contains("/login") || url.contains("/register")));
  }

  /**
   * The AJAX and form-post endpoints under wp-admin are excluded from admin screens.
   */
  private boolean isAdminUtility(String url) {
    String path = pathOf(url);
    return path.contains("admin-ajax.php") || path.contains("admin-post.php");
  }

  /**
   * For example /wp-admin and /wp-admin/edit.php are screens, while /wp-admin/admin-ajax.php and
   * /wp-adminx are not.
   */
  private boolean isAdminScreen(String url) {
    if (!ourHost(url) || isLogout(url) || isAdminUtility(url)) return false;
    String path = pathOf(url);
    return "/wp-admin".equals(path) || path.startsWith("/wp-admin/");
  }

  private boolean isWpLogin(String url) {
    return url != null && !isLogout(url) && url.contains("wp-login.php");
  }

  private boolean isBackend(String url) {
    return isAdminScreen(url) || isWpLogin(url);
  }

  /**
   * Returns an empty string for a null or unparseable URL, never null.
   */
  private String pathOf(String url) {
    if (url == null) return "";
    try {
      String path = Uri.parse(url).getPath();
      return path == null ? "" : path;
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Plain substring checks on the whole URL; logout URLs are excluded first.
   */
  private boolean isAuth(String url) {
    return url != null && !isLogout(url) && (url.contains("/login") || url.contains("/register")
      || url.contains("lost-password") || url.contains("lostpassword") || url.contains("wp-login.php"));
  }

  private boolean isLogout(String url) {
    return url != null && (url.contains("fictioneer-logout") || url.contains("action=logout"));
  }

  /**
   * Only the path is checked, so a query or fragment after the file extension does not matter.
   */
  private boolean isLibraryImage(String target) {
    if (!ourHost(target)) return false;
    Uri uri = Uri.parse(target);
    String path = uri.getPath();
    if (path == null || !path.contains("/wp-content/uploads/")) return false;
    String lower = path.toLowerCase();
    return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
      || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".avif");
  }

  /**
   * Chapter pages open in the reader except their feeds, #comments links and links with a corder
   * query.
   */
  private boolean isChapter(String target) {
    if (!ourHost(target)) return false;
    Uri uri = Uri.parse(target);
    String path = uri.getPath() == null ? "" : uri.getPath();
    if (!path.contains("/chapter/")) return false;
    if (path.contains("/feed")) return false;
    if ("comments".equals(uri.getFragment())) return false;
    if (uri.getQueryParameter("corder") != null) return false;
    return true;
  }

  /**
   * localhost is accepted because the bridge serves the reader page from it.
   */
  private boolean ourHost(String target) {
    if (target == null) return false;
    String host = Uri.parse(target).getHost();
    return host != null && (host.equals("library.example") || host.endsWith(".library.example")
      || host.equals("localhost"));
  }

  /**
   * Normalises a path for comparison: a missing or empty path becomes "/", and one trailing slash
   * is dropped, so ORIGIN + "/bookshelf/" gives "/bookshelf".
   */
  private String path(String url) {
    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    if (path == null || path.isEmpty()) return "/";
    if (path.length() > 1 && path.endsWith("/")) return path.substring(0, path.length() - 1);
    return path;
  }

  /**
   * Rounds to the nearest pixel; at density 2.75, dp(56) is 154.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
