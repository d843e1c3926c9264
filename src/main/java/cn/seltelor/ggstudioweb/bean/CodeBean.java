package cn.seltelor.ggstudioweb.bean;

import org.xutils.db.annotation.Table;

import app.core.model.ScriptEntity;

/** The user script under the root screens' name: the same table as {@link ScriptEntity}. */
@Table(name = "script")
public class CodeBean extends ScriptEntity {
}
