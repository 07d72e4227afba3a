package com.dortarix.configreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigReceiver extends BroadcastReceiver {
    private final static String TAG = "ConfigReceiver";

    /** key of the bundle element that contains the name of the SharedPreference-repository */
    private final static String CONFIG_PREFERENCES_NAME_EXTRA = "__PREFERENCES_NAME";
    /** name of the meta-data element app developers may use to overwrite the default SharedPreference-repository */
    private final static String CONFIG_PREFERENCES_NAME_META = "CONFIG_PREFERENCES_NAME";

    /** version of the config XML format */
    public static final int CONFIG_XML_VERSION = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            Log.e(TAG, "onReceive: bundle was NULL");
            return;
        }

        String format = bundle.getString("format", "values");

        if ("values".equals(format)) {
            SharedPreferences.Editor editor = ConfigReceiver.getTargetPreferences(context, bundle).edit();

            for (String key : bundle.keySet()) {
                if (key.equals("format")) {
                    continue;
                }

                if (key.equals(CONFIG_PREFERENCES_NAME_EXTRA)) {
                    continue;
                }

                Object value = bundle.get(key);
                if (value == null) {
                    continue;
                }

                try {
                    putValue(editor, key, value);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "onReceive: invalid value for " + key, e);
                }
            }

            editor.commit();
        } else if ("file".equals(format)) {
            try {
                String fileName = bundle.getString("file");
                if (fileName == null) {
                    Log.e(TAG, "onReceive: file mode with empty file path");
                    return;
                }

                File file = new File(fileName);
                if (file.exists()) {
                    ConfigReceiver.importSettings(ConfigReceiver.getTargetPreferences(context, bundle), file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * returns the best matching {@link SharedPreferences}
     * @param bundle optional bundle. may contain the name of the {@link SharedPreferences}
     * @return a {@link SharedPreferences} that can be used to store the settings to
     */
    private static SharedPreferences getTargetPreferences(Context context, Bundle bundle) {
        String preferenceName;

        if (bundle != null && bundle.containsKey(CONFIG_PREFERENCES_NAME_EXTRA)) {
            preferenceName = bundle.getString(CONFIG_PREFERENCES_NAME_EXTRA);
        } else {
            preferenceName = Helper.getMetaDataString(context, CONFIG_PREFERENCES_NAME_META);
        }

        if (preferenceName != null) {
            return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    private void putValue(SharedPreferences.Editor editor, String key, Object value) {
        putValue(editor, key, value, value.getClass());
    }

    private void putValue(SharedPreferences.Editor editor, String key, Object value, Class clazz) {
        String stringValue = value.toString();

        if (clazz == Integer.class) {
            editor.putInt(key, Integer.parseInt(stringValue));
        } else if (clazz == Boolean.class) {
            editor.putBoolean(key, Boolean.parseBoolean(stringValue));
        } else if (clazz == Long.class) {
            editor.putLong(key, Long.parseLong(stringValue));
        } else if (clazz == Float.class) {
            editor.putFloat(key, Float.parseFloat(stringValue));
        } else if (clazz == String.class) {
            // we might need to parse the value from `key`
            if (key.startsWith("int:") || key.startsWith("bool:") || key.startsWith("long:") || key.startsWith("float:")) {
                int index = key.indexOf(":");
                String type = key.substring(0, index);
                key = key.substring(type.length() + 1);

                switch (type) {
                    case "int":
                        putValue(editor, key, value, Integer.class);
                        break;
                    case "bool":
                        putValue(editor, key, value, Boolean.class);
                        break;
                    case "long":
                        putValue(editor, key, value, Long.class);
                        break;
                    case "float":
                        putValue(editor, key, value, Float.class);
                        break;
                }
            } else {
                editor.putString(key, value.toString());
            }
        }
    }

    public static boolean importSettings(Context context, File file, String preferenceKey) throws ParserConfigurationException, SAXException, IOException {
        SharedPreferences preferences = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
        return importSettings(preferences, file);
    }

    public static boolean importSettings(Context context, File file) throws ParserConfigurationException, SAXException, IOException {
        SharedPreferences preferences = ConfigReceiver.getTargetPreferences(context, null);
        return importSettings(preferences, file);
    }

    public static boolean importSettings(SharedPreferences preferences, File file) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // config files never need external entities
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // parser does not support these features
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
        Document doc = documentBuilder.parse(file);
        doc.getDocumentElement().normalize();

        SharedPreferences.Editor editor = preferences.edit();

        Node baseNode = doc.getElementsByTagName("config").item(0);
        NodeList settingsNodeList = baseNode.getChildNodes();
        for (int i = 0; i < settingsNodeList.getLength(); i++) {
            String nodeName = settingsNodeList.item(i).getNodeName();
            NodeList valueNodeList = doc.getElementsByTagName(nodeName);
            if (valueNodeList.getLength() > 0) {
                Node node = valueNodeList.item(0);
                Element element = (Element) node;
                String type = element.getAttribute("type");
                String value = element.getTextContent();

                switch (type) {
                    case "boolean":
                        editor.putBoolean(nodeName, Boolean.valueOf(value));
                        break;
                    case "string":
                        editor.putString(nodeName, value);
                        break;
                    case "integer":
                        editor.putInt(nodeName, Integer.valueOf(value));
                        break;
                    case "long":
                        editor.putLong(nodeName, Long.valueOf(value));
                        break;
                    case "float":
                        editor.putFloat(nodeName, Float.valueOf(value));
                        break;
                    case "hashset":
                        // written as "[a, b]" by exportSettings
                        String items = value.substring(1, value.length() - 1);
                        editor.putStringSet(nodeName, items.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(items.split(", "))));
                        break;
                    default:
                        Log.w(TAG, "importSettings: unable to handle type " + type + "!");
                        break;
                }
            }
        }

        editor.commit();

        return true;
    }

    public static boolean exportSettings(File file, SharedPreferences preferences, PreferenceGroup screen) {
        return exportSettings(file, preferences, screen, new String[]{});
    }

    public static boolean exportSettings(File file, SharedPreferences preferences, PreferenceGroup screen, String[] filterKeys) {
        String xml = """
                <?xml version="1.0" encoding="UTF-8"?>
                <config version="1" generator="com.dortarix.configreceiver:0.2.0">
                """;

        Map<String, ?> prefs = preferences.getAll();
        xml += getAllSettingsAsXML(screen, prefs, filterKeys);

        xml +="</config>\n";
        Log.i(TAG, "XML Export:\n" + xml);

        try {
            if (file.exists()) {
                file.delete();
            }

            try (FileWriter writer = new FileWriter(file)) {
                writer.write(xml);
            }

            Log.d(TAG, "exportSettings to " + file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getAllSettingsAsXML(PreferenceGroup screen, Map<String, ?> prefs, String[] excludedSettings) {
        StringBuilder output = new StringBuilder();

        if (screen == null) {
            return output.toString();
        }

        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            String type = prefs.get(preference.getKey()) != null ?
                        prefs.get(preference.getKey()).getClass().getSimpleName().toLowerCase() :
                    "unknown";

            try {
                if (!TextUtils.isEmpty(preference.getKey()) && !Arrays.asList(excludedSettings).contains(preference.getKey()) && !type.equals("unknown")) {
                    output.append("\t<" + preference.getKey() + " type=\"" + type + "\">" + TextUtils.htmlEncode(String.valueOf(prefs.get(preference.getKey()))) + "</" + preference.getKey() + ">\n");
                }
            } catch (Exception e) {
            }

            if (preference instanceof PreferenceCategory || preference instanceof PreferenceScreen) {
                output.append(getAllSettingsAsXML((PreferenceGroup) preference, prefs, excludedSettings));
            }
        }

        return output.toString();
    }
}
