/*
 * Tests the database bridge that the root page reaches as pexDB. execSQL answers a JSON object
 * with retCode and msg. execQuery answers a JSON array of rows, or an empty string.
 */
package com.dorvotra.powerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dorvotra.powerapp.AppStart;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PowerDBTest {
    /**
     * Launches the app so that the root WebView exists, then takes its pexDB interface.
     */
    private PowerDB db() throws Exception {
        AppStart.launch();
        return (PowerDB) shadowOf(AppStart.rootWebView()).getJavascriptInterface("pexDB");
    }

    private static JsonObject ret(String json) {
        return new Gson().fromJson(json, JsonObject.class);
    }

    @Test
    public void statementsAndQueriesRunOnTheOpenedDatabase() throws Exception {
        PowerDB db = db();
        db.open(1, "app.db");
        assertEquals("0", ret(db.execSQL(1, "create table t(id integer, name text)")).get("retCode").getAsString());
        db.execSQL(1, "insert into t values(1, '张三')");
        db.execSQL(1, "insert into t values(2, null)");
        // Compared as parsed JSON, so spacing and key order do not matter. Each value comes back
        // as a string, and the null name is left out of the second row.
        assertEquals(JsonParser.parseString("[{\"id\":\"1\",\"name\":\"张三\"},{\"id\":\"2\"}]"),
                JsonParser.parseString(db.execQuery(1, "select * from t order by id")));
    }

    @Test
    public void failuresAnswerRetCodeOne() throws Exception {
        PowerDB db = db();
        JsonObject r = ret(db.execSQL(1, "create table t(id integer)"));
        assertEquals("1", r.get("retCode").getAsString());
        // Before open, execSQL refuses with retCode 1 and a fixed message, and execQuery gives an
        // empty string.
        assertEquals("尚未执行open，无法执行sql", r.get("msg").getAsString());
        assertEquals("", db.execQuery(1, "select 1"));
        db.open(1, "app.db");
        r = ret(db.execSQL(1, "insert into nothere values(1)"));
        assertEquals("1", r.get("retCode").getAsString());
        // After open, a failing statement's message carries SQLite's own error text, passed as the
        // assertion message so a mismatch shows it.
        assertTrue(r.get("msg").getAsString(), r.get("msg").getAsString().contains("no such table: nothere"));
    }
}
