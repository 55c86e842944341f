package com.evnetro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnetro.preferences.Preferences;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the tests: waiting on the paused main looper, reading and saving screens. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds (servers answer on other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Signs a user up on the back end as the app does (request, the code from the back end's log,
     * confirm) and stores it as the signed-in user. Returns the confirmation's JSON answer.
     */
    public static JSONObject signIn(String countryCode, String number) throws Exception {
        String phone = countryCode + number;
        JSONObject request = new JSONObject(post("auth/request", "phone=" + phone
                + "&name=Test+User&email=test%40example.com&age=30&gender=male&language=en"));
        JSONObject confirmation = new JSONObject(post("auth/confirm", "requestId="
                + request.getInt("requestId") + "&code=" + codeOf(request.getInt("requestId"))));
        Preferences.putString(Preferences.Key.PHONE_COUNTRY_CODE, countryCode);
        Preferences.putString(Preferences.Key.PHONE_NUMBER, number);
        Preferences.putString(Preferences.Key.NAME, "Test User");
        Preferences.putString(Preferences.Key.AUTH_KEY, confirmation.getString("authKey"));
        return confirmation;
    }

    /** The sign-up code the back end stand-in printed for this request (its SMS stand-in). */
    public static String codeOf(int requestId) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(Paths.get("target/servers/backend.log"))) {
            if (line.startsWith("code " + requestId + " ")) {
                code = line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        return code;
    }

    /** A form POST to the back end stand-in, without the user's key. */
    public static String post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /** The signed-in user's GET (or form POST) to the back end. */
    public static JSONObject backEnd(String path, String form) throws Exception {
        String user = Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE) + Preferences.getString(Preferences.Key.PHONE_NUMBER);
        URLConnection c = new URL("http://localhost:8080/" + path.replace("USER", user)).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + Preferences.getString(Preferences.Key.AUTH_KEY)).getBytes()));
        if (form != null) c.setDoOutput(true);
        if (form != null) c.getOutputStream().write(form.getBytes());
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** The signed-in user's newest back end history line. */
    public static JSONObject lastHistory() throws Exception {
        return backEnd("users/USER/history", null).getJSONArray("history").getJSONObject(0);
    }

    /** Parse REST with the master key. */
    public static String parse(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "evnetro");
        c.setRequestProperty("X-Parse-Master-Key", "evnetro-master");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** The texts of the shown TextViews (and their hints when empty), in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints what the activity shows and saves it as target/screens/NAME.png. */
    public static void showScreen(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + visibleTexts(decor));
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
