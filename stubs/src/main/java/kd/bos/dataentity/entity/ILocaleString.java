// Stand-in for the host API: a text with one value per language.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public interface ILocaleString extends Map<String, String>, Serializable {
    String getLocaleValue();

    String getItem(String lang);

    void setItem(String lang, String value);
}
