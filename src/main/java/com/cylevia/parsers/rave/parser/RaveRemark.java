package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * Remarks appear at any point in a rave definition and provide additional
 * information.
 *
 */
public class RaveRemark {

    private String remark;

    private boolean isAdditional;

    private String department = null;

    /**
     * A remark node is a plain remark and an identifier node is a remark with a department. Any other type is
     * rejected. The text always comes from the first child.
     */
    RaveRemark(String fileName, Tree t)
            throws RaveParserException {
        if (t.getType() == raveParser.REMARK) {
            department = null;
        } else if (t.getType() == raveParser.IDENT) {
            department = t.getText();
        } else {
            throw new RaveParserException(fileName, t, "Expected remark");
        }
        remark = t.getChild(0).getText();
    }

    RaveRemark(String remark, String department) {
        this.remark = remark;
        isAdditional = false;
        this.department = department;
    }

    /**
     * Gets the department this remark is prepended with, or an empty string.
     */
    public String getDepartment() {
        if (department == null) {
            return "";
        }
        return department;
    }

    /**
     * Gets the text of this remark, or an empty string.
     */
    public String getRemark() {
        if (remark == null) {
            return "";
        }
        return remark;
    }

    public boolean isAdditional() {
        return isAdditional;
    }

    public void setText(String remark) {
        this.remark = remark;
    }
}
