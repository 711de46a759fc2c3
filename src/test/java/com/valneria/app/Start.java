package com.valneria.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The app's start on its host here, Robolectric. Not a test: the default run excludes it.
 * mvn -q test -Dtest=Start [-Durl=https://almasa.example/lessons]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() {
    String url = System.getProperty("url", "");
    WebView web = Host.web(Host.start(url.isEmpty() ? null : url).get());
    System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("user agent: " + web.getSettings().getUserAgentString());
  }
}
