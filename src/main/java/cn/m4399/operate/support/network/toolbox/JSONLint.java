/*
 * Collects checks on nested JSON values through chained calls, then on() applies them in the order
 * added to a JSONObject and returns false at the first one that fails, logging its path. Each
 * rule's paths name the object keys to descend through; the last one is the key checked in the
 * object reached.
 */
package cn.m4399.operate.support.network.toolbox;

import android.text.TextUtils;

import cn.m4399.operate.support.AlLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONLint {

    private final List<Rule> rules = new ArrayList<>();

    /**
     * Follows every path element except the last, e.g. ("data","user","name") returns
     * src.data.user and a single path returns src itself; no paths, a missing step or a step that
     * isn't an object gives null.
     */
    private JSONObject retrieve(JSONObject leaf, String... paths) {
        if (paths == null || paths.length <= 0) {
            return null;
        }
        for (int i = 0; i < paths.length - 1; i++) {
            if (leaf == null) {
                return null;
            }
            leaf = leaf.optJSONObject(paths[i]);
        }
        return leaf;
    }

    public JSONLint exist(String... paths) {
        rules.add(new Exist(paths));
        return this;
    }

    public JSONLint notEmpty(String... paths) {
        rules.add(new NotEmpty(paths));
        return this;
    }

    /**
     * With no rules this returns true; a rule whose parent object can't be reached fails just like
     * a rule that is not met.
     */
    public boolean on(JSONObject src) {
        if (rules.size() > 0) {
            for (Rule rule : rules) {
                JSONObject leaf = retrieve(src, rule.paths);
                if (leaf != null) {
                    if (!rule.apply(leaf)) {
                        AlLog.e("Check '%s' not passed, expect %s",
                                Arrays.toString(rule.paths), rule.getClass().getSimpleName());
                        return false;
                    }
                } else {
                    AlLog.e("Retrieve '%s' on src failed", Arrays.toString(rule.paths));
                    return false;
                }
            }
        }
        return true;
    }

    public JSONLint same(Object obj, String... paths) {
        rules.add(new Equal(obj, paths));
        return this;
    }

    public JSONLint type(Class<?> type, String... paths) {
        rules.add(new Type(type, paths));
        return this;
    }

    private static abstract class Rule {
        final String[] paths;

        Rule(String[] paths) {
            this.paths = paths;
        }

        abstract boolean apply(JSONObject leaf);

        String tail() {
            return paths[paths.length - 1];
        }
    }

    /**
     * Fails when the key is absent, or holds an empty string or an empty array; any other value,
     * including 0 or an empty object, passes.
     */
    private static class NotEmpty extends Rule {
        NotEmpty(String[] paths) {
            super(paths);
        }

        @Override
        public boolean apply(JSONObject leaf) {
            Object obj = leaf.opt(tail());
            if (obj == null) {
                return false;
            }
            if (obj instanceof String) {
                return !TextUtils.isEmpty(String.valueOf(obj));
            }
            if (obj instanceof JSONArray) {
                return ((JSONArray) obj).length() > 0;
            }
            return true;
        }
    }

    /**
     * A string value is compared with the text form of expect, so expect 5 matches "5"; other
     * values use equals, so Integer 5 does not match Long 5. An absent key matches only a null
     * expect.
     */
    private static class Equal extends Rule {
        final Object expect;

        Equal(Object expect, String... paths) {
            super(paths);
            this.expect = expect;
        }

        @Override
        boolean apply(JSONObject leaf) {
            Object obj = leaf.opt(tail());
            if (obj instanceof String) {
                return obj.equals(String.valueOf(expect));
            }
            return (expect == null && obj == null) //
                    || (expect != null && expect.equals(obj));
        }
    }

    /**
     * Passes when the last key has any value in the reached object.
     */
    private static class Exist extends Rule {
        Exist(String[] paths) {
            super(paths);
        }

        @Override
        public boolean apply(JSONObject leaf) {
            return leaf.opt(tail()) != null;
        }
    }

    /**
     * An absent key fails, since isInstance is false for null.
     */
    private static class Type extends Rule {
        private final Class<?> target;

        Type(Class<?> target, String[] paths) {
            super(paths);
            this.target = target;
        }

        @Override
        public boolean apply(JSONObject leaf) {
            Object obj = leaf.opt(tail());
            return target.isInstance(obj);
        }
    }
}
