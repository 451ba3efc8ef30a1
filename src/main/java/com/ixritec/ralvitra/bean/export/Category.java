/*
 * A catalogue tree node: each node holds its own descriptive fields plus links to a parent and a
 * list of children. The search and listing helpers are instance methods that ignore the node they
 * are called on and walk the root passed in, recursing depth first. addChild builds the children
 * list but leaves the child's parent as it was, so parent links are only what setParent stores.
 */
package com.ixritec.ralvitra.bean.export;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the product catalogue tree (category, then firm/product, then model). modelId is the
 * model code that identifies a leaf; publishFlag != 0 means shown in the add-device lists.
 */
public class Category {
    private String modelId;
    private String type;
    private String firm;
    private String product;
    private String model;
    /** model name an older module reports for this model; "" when there is none */
    private String oldModel = "";
    private String desc;
    private String icon;
    private String name;
    private String id;
    private int publishFlag;
    /**
     * Set only through setParent; addChild does not touch it.
     */
    private Category parent;
    private List<Category> children;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOldModel() {
        return oldModel;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPublishFlag() {
        return publishFlag;
    }

    public void setPublishFlag(int publishFlag) {
        this.publishFlag = publishFlag;
    }

    /**
     * Any nonzero flag counts, negative values included: -1 and 1 both give true, only 0 gives
     * false.
     */
    public boolean isPublished() {
        return publishFlag != 0;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    public List<Category> getChildren() {
        return children;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }

    /**
     * A null list and an empty list both give false, so callers need not tell them apart.
     */
    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * Creates the list on first use and appends without checking, so the same node added twice
     * appears twice.
     */
    public void addChild(Category child) {
        if (children == null) {
            children = new ArrayList<Category>();
        }
        children.add(child);
    }

    /** Depth-first search below root for the node whose modelId is code. */
    public Category getChildByCode(String code, Category root) {
        // The root itself is never compared, only nodes below it; a null code, a null root or a
        // root without a children list all give null.
        if (code == null || root == null || root.children == null) {
            return null;
        }
        // Each child is tested before its own subtree is searched, so the first match in pre-order
        // wins: with root children A (child A1) and B, where A1 and B share the code, A1 is
        // returned.
        for (Category c : root.children) {
            // Comparing from code means a node whose modelId is null never matches and causes no
            // exception.
            if (code.equals(c.modelId)) {
                return c;
            }
            Category found = getChildByCode(code, c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Depth-first search below root for the node whose model is model (ignoring case). */
    public Category getChildByModel(String model, Category root) {
        if (model == null || root == null || root.children == null) {
            return null;
        }
        for (Category c : root.children) {
            // Case is ignored: "HX-10" finds a node whose model is "hx-10"; a node with a null
            // model never matches.
            if (model.equalsIgnoreCase(c.model)) {
                return c;
            }
            Category found = getChildByModel(model, c);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** All nodes below root, depth first. */
    public List<Category> getAllChild(Category root) {
        // Always a new list; empty when root is null or has no children list, and the root itself
        // is never included.
        List<Category> all = new ArrayList<Category>();
        if (root != null && root.children != null) {
            for (Category c : root.children) {
                // Each node is added before its descendants: root children A (child A1) and B give
                // [A, A1, B].
                all.add(c);
                all.addAll(getAllChild(c));
            }
        }
        return all;
    }
}
