/*
 * Keeps one shared product catalog for the selected tid. It reads products/<tid>/<tid>.json and
 * builds two Category trees from it: one with every node, and one with only the nodes whose
 * publishFlag is non-zero. It answers lookups, icon loads and JSON exports from these trees.
 * selectProduct sets tid and loads the catalog, then either extracts <tid>.zip or asks
 * DeviceBindApi to download it; extraction deletes the product folder, unzips and loads again.
 * loadCatalog runs under parseLock, extraction runs under fileLock and takes parseLock inside it,
 * and the getters read the trees without locking.
 */
package com.garrevan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {
    private static final String TAG = "f";
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static ProductCatalog sInstance = new ProductCatalog();

    /**
     * Root of the full tree; it holds no entry data itself, and its children are the entries of
     * data[0].children.
     */
    private Category allCategories = new Category();
    /**
     * Root of the published tree. loadCatalog sets its publishFlag to 1 before building, because
     * buildPublishedTree returns at once when the node's isPublished() is false.
     */
    private Category publishedCategories = new Category();
    /**
     * Raw text of the last loaded JSON file, or null when that file was missing; jsonContains
     * searches it.
     */
    private String catalogJson;
    /**
     * Filled lazily on the first call to getLeafCategories and cleared by loadCatalog, so it
     * follows the catalog that is loaded.
     */
    private List<Category> leafCategories = new ArrayList<>();
    /**
     * Public, and written by selectProduct, loadCatalog and findCategory; every products/<tid>
     * path and the zip name come from it.
     */
    public String tid;
    /**
     * Empty arrays used only as monitors: fileLock serialises extractProductZip and parseLock
     * serialises loadCatalog.
     */
    private final byte[] fileLock = new byte[0];
    private final byte[] parseLock = new byte[0];

    /**
     * Copies a JSON array depth-first into cate's children, in order. optString gives "" for
     * missing keys, so these fields are never null, but id and publishFlag are not copied here. A
     * bad entry throws JSONException and leaves the tree partly built.
     */
    private void buildAllTree(JSONArray json, Category cate) throws JSONException {
        if (json == null) return;
        for (int i = 0; i < json.length(); i++) {
            JSONObject jo = json.getJSONObject(i);
            Category temp = new Category();
            temp.setModelId(jo.optString("modelId"));
            temp.setType(jo.optString("addType"));
            temp.setFirm(jo.optString("firm"));
            temp.setProduct(jo.optString("product"));
            temp.setModel(jo.optString("model"));
            temp.setDesc(jo.optString("desc"));
            temp.setIcon(jo.optString("icon"));
            temp.setName(jo.optString("name"));
            temp.setParent(cate);
            // The list is created only when the first child is added, so a node with an absent or
            // empty "children" keeps null children, which collectLeaves counts as a leaf.
            if (!cate.hasChildren()) {
                cate.setChildren(new ArrayList<Category>());
            }
            cate.addChild(temp);

            if (jo.has("children")) {// 有孩子
                JSONArray jaChildren = jo.getJSONArray("children");
                buildAllTree(jaChildren, temp);
            }
        }
    }

    /**
     * Same walk as buildAllTree, but an entry whose publishFlag is 0 or missing is skipped
     * together with its whole subtree. Example: [{publishFlag:1, children:[{publishFlag:0}]}] adds
     * one child to cate, and that child gets no children of its own.
     */
    private void buildPublishedTree(JSONArray json, Category cate) throws JSONException {
        if (json == null || !cate.isPublished()) return;
        for (int i = 0; i < json.length(); i++) {
            JSONObject jo = json.getJSONObject(i);
            if (jo.optInt("publishFlag") != 0) {
                Category temp = new Category();
                temp.setModelId(jo.optString("modelId"));
                temp.setType(jo.optString("addType"));
                temp.setFirm(jo.optString("firm"));
                temp.setProduct(jo.optString("product"));
                temp.setModel(jo.optString("model"));
                temp.setDesc(jo.optString("desc"));
                temp.setIcon(jo.optString("icon"));
                temp.setName(jo.optString("name"));
                temp.setId(jo.optString("id"));
                temp.setPublishFlag(jo.optInt("publishFlag"));
                temp.setParent(cate);
                if (!cate.hasChildren()) {
                    cate.setChildren(new ArrayList<Category>());
                }
                cate.addChild(temp);

                if (jo.has("children")) {// 有孩子
                    JSONArray jaChildren = jo.getJSONArray("children");
                    buildPublishedTree(jaChildren, temp);
                }
            }
        }
    }

    /**
     * The extraction counts as current when the zip exists, its entry count is not above the
     * number of files under products/<tid>, and <tid>.json exists. For example, 12 entries against
     * 12 files passes, and 12 against 11 fails. A corrupt or unreadable zip is logged and counts
     * as out of date.
     */
    private boolean isZipUpToDate() {
        String productPath = "products" + File.separator + tid;
        String zipName = getZipFileName();
        String jsonFileName = tid + ".json";
        File fileZip = new File(Constant.cloudWindowDir + File.separator + zipName);
        if (!fileZip.exists())
            return false;
        ZipFile zf = null;
        try {
            try {
                zf = new ZipFile(fileZip);
                long zipCount = zf.size();
                long fileCount = FileUtil.getFileCount(new File(Constant.cloudWindowDir + File.separator + productPath), true);
                File jsonFile = new File(Constant.cloudWindowDir + File.separator + productPath + File.separator + jsonFileName);
                LogUtil.logDebug(TAG, "checkProduct zipFileCount,fileCount,jsonFile.exists :" + zipCount + "," + fileCount + "," + jsonFile.exists());
                if (zipCount <= fileCount && jsonFile.exists()) {
                    return true;
                }

            } catch (ZipException e) {
                LogUtil.logMessage(TAG, "zip文件已损坏，或不是zip文件");
            } catch (IOException e) {
                LogUtil.logMessage(TAG, "读取zip文件出错");
            }

        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.logMessage(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
        return false;
    }

    /**
     * 拼装压缩包的名称
     */
    private String getZipFileName() {
        return tid + ".zip";
    }

    public static ProductCatalog getInstance() {
        return sInstance;
    }

    /**
     * loadCatalog runs first with the json that is already extracted, so lookups work before a new
     * zip is unpacked. If the zip exists and decompress is false, nothing further happens.
     */
    public void selectProduct(String tid, boolean decompress) {
        this.tid = tid;
        this.loadCatalog();
        String zipName = getZipFileName();
        if (FileUtil.exists("", zipName)) {
            if (decompress)
                extractProductZip();
        } else {
            DeviceBindApi.downloadProducts(this.tid);
        }
    }

    /**
     * Plain substring test on the whole JSON text, so a key found in any field name or value
     * returns true; false when no catalog is loaded.
     */
    public boolean jsonContains(String key){
        return catalogJson != null && catalogJson.contains(key);
    }

    /**
     * Falls back to a model lookup in the full tree, which may load the catalog first.
     */
    public boolean containsCategory(String model){
        if(jsonContains(model)){
            return true;
        }
        return findByModel(model) != null;
    }

    /**
     * Both roots and the leaf cache are emptied first. A missing or unparsable file therefore
     * leaves empty trees, not the previous tid's data.
     */
    public void loadCatalog() {
        synchronized (this.parseLock) {
            if (this.allCategories.hasChildren()) {
                this.allCategories.setChildren(null);
            }
            if (this.publishedCategories.hasChildren()) {
                this.publishedCategories.setChildren(null);
            }
            this.leafCategories.clear();
            this.publishedCategories.setPublishFlag(1);
            // A null tid falls back to Constant.defaultTid.
            if (this.tid == null) {
                this.tid = Constant.defaultTid;
            }
            LogUtil.logError(TAG, "tid= " + this.tid + " , current = " + Constant.defaultTid);
            String productPath = "products" + File.separator + this.tid;
            String jsonFile = this.tid + ".json";
            if (FileUtil.exists(productPath, jsonFile)) {
                this.catalogJson = FileUtil.readFile(productPath, jsonFile);
                if (this.catalogJson != null) {
                    try {
                        JSONObject jo = new JSONObject(this.catalogJson);
                        // Expects {"data":[{"children":[...]}]}; a missing key throws
                        // JSONException, which is logged, and in that case code 2099 is not
                        // broadcast.
                        JSONArray ja = jo.getJSONArray("data").getJSONObject(0).getJSONArray("children");
                        buildAllTree(ja, this.allCategories);
                        buildPublishedTree(ja, this.publishedCategories);
                        MessageHub.sendMsg(2099);
                    } catch (JSONException e) {
                        LogUtil.logMessage(TAG, e.getMessage());
                    }
                }
            } else {
                this.catalogJson = null;
                LogUtil.logMessage(TAG, "Product catalog file not exist.");
            }
        }
    }

    /**
     * The old folder is deleted before unzipping so no stale files remain, and the catalog is then
     * reloaded from the new json. An unzip IOException is only printed, and loadCatalog still
     * runs.
     */
    public void extractProductZip() {
        synchronized (this.fileLock) {
            String productPath = "products" + File.separator + this.tid;
            String zipName = getZipFileName();
            File productZipFile = new File(Constant.cloudWindowDir + File.separator + zipName);
            File productFolder = new File(Constant.cloudWindowDir + File.separator + productPath);
            if (productFolder.exists()) {
                FileUtil.deleteDir(Constant.cloudWindowDir + File.separator + productPath);
            }
            if (productZipFile.exists()) {
                try {
                    ZipUtil.unzip(Constant.cloudWindowDir + File.separator + zipName, Constant.cloudWindowDir + File.separator + productPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.loadCatalog();
            }
        }
    }

    public Category getPublishedCategories() {
        return this.publishedCategories;
    }

    public String getTid() {
        return this.tid;
    }

    /**
     * Joins type, firm, product and model with no separator: addType "A", firm "B", product "" and
     * model "X1" give "ABX1". Returns null when nothing matches; it never loads the catalog.
     */
    public String getNameByCode(String code) {
        Category category = this.allCategories;
        category = category.getChildByCode(code, category);
        if (category != null) {
            return category.getType() + category.getFirm() + category.getProduct() + category.getModel();
        } else {
            return null;
        }
    }

    /**
     * Computed once from the published tree and cached until loadCatalog clears it; the cached
     * list itself is returned. If the published tree is empty, its root has null children and
     * becomes the only leaf, and that one-item list stays cached.
     */
    public List<Category> getLeafCategories() {
        if (leafCategories.isEmpty()) {
            collectLeaves(publishedCategories);
        }
        return leafCategories;
    }

    private void collectLeaves(Category category) {
        if (category.getChildren() != null) {
            for (Category c : category.getChildren()) {
                collectLeaves(c);
            }
        } else {
            leafCategories.add(category);
        }
    }

    /**
     * Writes the node and its subtree with the catalog file's field names, using "" for null
     * strings. An exception is logged and the object built so far is returned, so the result is
     * never null.
     */
    public JSONObject categoryToJson(Category category) {
        JSONObject itemObject = new JSONObject();
        try {
            itemObject.put("desc", category.getDesc() == null ? "" : category.getDesc());
            itemObject.put("icon", category.getIcon() == null ? "" : category.getIcon());
            itemObject.put("id", category.getId() == null ? "" : category.getId());
            itemObject.put("name", category.getName() == null ? "" : category.getName());
            itemObject.put("modelId", category.getModelId() == null ? "" : category.getModelId());
            itemObject.put("addType", category.getType() == null ? "" : category.getType());
            itemObject.put("firm", category.getFirm() == null ? "" : category.getFirm());
            itemObject.put("product", category.getProduct() == null ? "" : category.getProduct());
            itemObject.put("model", category.getModel() == null ? "" : category.getModel());
            itemObject.put("publishFlag", category.getPublishFlag());

            if (category.hasChildren()) {
                JSONArray itemsArray = new JSONArray();
                for (Category item : category.getChildren()) {
                    JSONObject child = categoryToJson(item);
                    if (child != null) {
                        itemsArray.put(child);
                    }
                }
                itemObject.put("children", itemsArray);
            }
        } catch (Exception e) {
            LogUtil.logMessage(TAG, "categoryToJsonObject err: " + e.getMessage());
        }
        return itemObject;
    }

    /**
     * Returns the node's children as JSON, or an empty array when it has none.
     */
    public JSONArray getChildrenJson(Category category) {
        JSONObject allJson = categoryToJson(category);
        if (allJson.has("children")) {
            return allJson.optJSONArray("children");
        }
        return new JSONArray();
    }

    public Bitmap getIconBitmap(String code, boolean child) {
        Category category = findCategory(code, allCategories, child);
        if (category == null) {
            return null;
        }
        return FileUtil.getBitmap("products" + File.separator + tid + File.separator + "images", category.getIcon());
    }

    /**
     * 根据设备型号返回分类
     *
     * @param model model
     * @return 分类
     */
    public Category findByModel(String model) {
        Category c;
        // Loads only when the full tree is empty, so a catalog that fails to parse is read again
        // on each call.
        if (!this.allCategories.hasChildren()) {
            this.loadCatalog();
        }
        c = allCategories;
        return c.getChildByModel(model, c);
    }

    /**
     * Unlike findByModel, this never loads the catalog; null means the tree is empty.
     */
    public List<Category> getAllCategories() {
        if (!this.allCategories.hasChildren()) {
            return null;
        }
        Category c = allCategories;
        return c.getAllChild(c);
    }

    /**
     * Returns category when its modelId equals code; otherwise it searches the subtree by code.
     * When category has no children, it starts a download for tid, using Constant.defaultTid if
     * tid is null, and returns null. With child set, a match is replaced by its parent when that
     * parent's name is non-null.
     */
    private Category findCategory(String code, Category category, boolean child) {
        if (code == null || category == null) {
            return null;
        }
        if (code.equals(category.getModelId())) {
            return category;
        } else {
            if (!category.hasChildren()) {
                if (this.tid == null) {
                    tid = Constant.defaultTid;
                }
                DeviceBindApi.downloadProducts(this.tid);
                return null;
            }
            category = category.getChildByCode(code, category);
            if (category != null && category.getParent() != null && child) {
                if (category.getParent().getName() != null) {
                    category = category.getParent();
                }
            }
            return category;
        }
    }

    public Drawable getIconDrawable(String code, boolean child) {
        Category category = findCategory(code, allCategories, child);
        if (category == null) {
            return null;
        }
        return FileUtil.loadDrawable("products" + File.separator + tid + File.separator + "images", category.getIcon());
    }

    public Category findByCode(String code) {
        Category c;
        if (!this.allCategories.hasChildren()) {
            this.loadCatalog();
        }
        c = allCategories;
        return c.getChildByCode(code, c);
    }

    /**
     * Unzips over products/<tid> only when isZipUpToDate reports the files stale; true means the
     * unzip ran without an IOException. It neither deletes the old folder nor reloads the catalog.
     */
    public boolean unpackProduct() {
        if (!isZipUpToDate()) {
            String zipPath = Constant.cloudWindowDir + File.separator + getZipFileName();
            try {
                ZipUtil.unzip(zipPath, Constant.cloudWindowDir + File.separator + "products" + File.separator + tid);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
