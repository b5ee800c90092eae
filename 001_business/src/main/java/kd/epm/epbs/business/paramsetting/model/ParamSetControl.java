package kd.epm.epbs.business.paramsetting.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.util.StringUtils;

/**
 * One control of a parameter's common form: field number, caption, type (PsControlTypeEnum index),
 * tips (plain text, or JSON with "title" and "content") and styles (e.g. "comboxItems").
 */
public class ParamSetControl implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Field of a control without a number: the single value field of the edit forms. */
    private static final String DEFAULT_NUMBER = "params";

    private String number;
    private LocaleString name;
    private int type;
    private String tips;
    private Map<String, Object> styles = new HashMap<>();

    public String getNumberWithDefault() {
        return StringUtils.isEmpty(number) ? DEFAULT_NUMBER : number;
    }

    public Tips createTips() {
        Tips t = new Tips();
        if (tips.trim().startsWith("{")) {
            JSONObject j = JSON.parseObject(tips);
            t.setTitle(locale(j.get("title")));
            t.setContent(locale(j.get("content")));
        } else {
            t.setContent(new LocaleString(tips));
        }
        return t;
    }

    /** A caption given as text or as a map of language to text; null when absent. */
    @SuppressWarnings("unchecked")
    public static LocaleString locale(Object v) {
        return v == null ? null : v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(v.toString());
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public Map<String, Object> getStyles() {
        return styles;
    }

    public void setStyles(Map<String, Object> styles) {
        this.styles = styles;
    }
}
