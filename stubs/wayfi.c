/*
 * Stand-in for the native way-finding library "wayfi" that NativeLib loads, which can't be had
 * here. It implements the external functions of NativeLib that the code calls (all but
 * gipsWayFinderLoadLayerFromStream): layers read from GeoJSON files with json-c, shortest paths by
 * Dijkstra, routes exported as GeoJSON. It verifies no activation: every key is refused and none
 * is stored. Errors are thrown as NativeLib.Exception(type, code, message).
 */
#include <jni.h>
#include <json-c/json.h>
#include <errno.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define F(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_selrolix_wayfi_NativeLib_gips##name(JNIEnv *e, jobject self, ##__VA_ARGS__)
#define H(type, h) ((type *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))
#define FAIL(type, code, msg, r) { thr(e, type, code, msg); return r; }
/* Every call but init needs the library ready, and a non-zero handle. */
#define CHECK(h, r) \
    if (!ready) FAIL(0, 1, "Library not initialized", r) \
    if (!(h)) FAIL(5, 0, "Null handle", r)
/* Appends an element to a growing array and gives its address. */
#define PUSH(arr, n) ((arr) = realloc((arr), ((n) + 1) * sizeof *(arr)), &(arr)[(n)++])

typedef struct { int oid, layer; double x, y; json_object *props; const char *cat, *link; } Node;
typedef struct { int from, to, mask; float cost; } Arc;
typedef struct { char *name; int crs, snap; json_object *root; } Layer;
typedef struct { Node *n; Arc *a; Layer *l; int nn, na, nl, mask, dup, linked, src, *dst, nd; } WayFinder;
typedef struct { WayFinder *w; int id; } LayerRef;
typedef struct { int oid, id, layer; double x, y; } RouteNode;
typedef struct { int n; float cost; RouteNode r[]; } Route;
typedef struct { int n; Route **r; } RouteSet;

static int ready;
static uint32_t device;

static void thr(JNIEnv *e, int type, int code, const char *msg) {
    jclass c = (*e)->FindClass(e, "com/selrolix/wayfi/NativeLib$Exception");
    jmethodID init = (*e)->GetMethodID(e, c, "<init>", "(IILjava/lang/String;)V");
    (*e)->Throw(e, (*e)->NewObject(e, c, init, type, code, (*e)->NewStringUTF(e, msg)));
}

static char *str(JNIEnv *e, jstring s) {
    if (!s) return strdup("");
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(u);
    (*e)->ReleaseStringUTFChars(e, s, u);
    return r;
}

/* ---- Library and activation ---- */

F(void, LibInit, jobject context, jstring path) {
    if (ready) FAIL(0, 2, "Library already initialized", )
    char *p = str(e, path);
    device = 2166136261u;
    for (char *c = p; *c; c++) device = (device ^ (unsigned char)*c) * 16777619u;
    free(p);
    ready = 1;
}

F(jbyteArray, LibGetAuthenticationKey) {
    CHECK(1, NULL)
    jbyteArray key = (*e)->NewByteArray(e, sizeof device);
    (*e)->SetByteArrayRegion(e, key, 0, sizeof device, (jbyte *)&device);
    return key;
}

F(jlong, LibStoreActivation, jbyteArray key) {
    CHECK(key, 0)
    FAIL(259, 0, "Invalid activation key", 0)
}

F(void, LibLoadActivation) {
    CHECK(1, )
    FAIL(257, 0, "Activation required", )
}

F(jlong, LibGetActivationTime) {
    CHECK(1, 0)
    FAIL(257, 0, "Activation required", 0)
}

F(void, LibShutdown) {
    CHECK(1, )
    ready = 0;
}

/* ---- Way finder and layers ---- */

F(jlong, WayFinderCreate) {
    CHECK(1, 0)
    WayFinder *w = calloc(1, sizeof *w);
    w->mask = -1;
    w->src = -1;
    return HANDLE(w);
}

F(void, WayFinderDelete, jlong h) {
    CHECK(h, )
    WayFinder *w = H(WayFinder, h);
    for (int i = 0; i < w->nl; i++) free(w->l[i].name), json_object_put(w->l[i].root);
    free(w->n), free(w->a), free(w->l), free(w->dst), free(w);
}

F(void, WayFinderSetMask, jlong h, jint mask) {
    CHECK(h, )
    H(WayFinder, h)->mask = mask;
}

F(void, WayFinderSetDuplicateCheck, jlong h, jint chk) {
    CHECK(h, )
    H(WayFinder, h)->dup = chk;
}

/* Element i of a JSON array, or NULL. */
static json_object *idx(json_object *a, size_t i) {
    return json_object_is_type(a, json_type_array) && i < json_object_array_length(a) ? json_object_array_get_idx(a, i) : NULL;
}

static double num(json_object *position, int i) {
    return json_object_get_double(idx(position, i));
}

static const char *text(json_object *o, const char *key) {
    json_object *v;
    return json_object_object_get_ex(o, key, &v) && json_object_is_type(v, json_type_string) ? json_object_get_string(v) : NULL;
}

/* The node of a layer at a position, or -1. */
static int at(WayFinder *w, int layer, double x, double y) {
    for (int i = 0; i < w->nn; i++)
        if (w->n[i].layer == layer && w->n[i].x == x && w->n[i].y == y) return i;
    return -1;
}

/* Whether an arc joins two nodes, in either direction. */
static int joins(Arc *a, int from, int to) {
    return (a->from == from && a->to == to) || (a->from == to && a->to == from);
}

static int joined(WayFinder *w, int from, int to) {
    for (int k = 0; k < w->na; k++)
        if (joins(&w->a[k], from, to)) return 1;
    return 0;
}

static int layerByName(WayFinder *w, const char *name) {
    for (int i = 0; i < w->nl; i++)
        if (!strcmp(w->l[i].name, name)) return i;
    return -1;
}

/* A layer by name, or by id where name is NULL; -1 after throwing. */
static int pick(JNIEnv *e, WayFinder *w, int id, jstring name) {
    if (name) {
        char *s = str(e, name);
        id = layerByName(w, s);
        free(s);
        if (id < 0) FAIL(1286, 0, "Layer not found", -1)
    } else if (id < 0 || id >= w->nl) FAIL(4, 0, "Layer id out of range", -1)
    return id;
}

/* Reads the features of a layer: Points first, as nodes, then LineStrings between them, as arcs. */
static int features(WayFinder *w, json_object *root, int id, const char **msg) {
    json_object *fs, *v;
    if (!json_object_object_get_ex(root, "features", &fs) || !json_object_is_type(fs, json_type_array))
        return *msg = "Not a FeatureCollection", 1027;
    for (int pass = 0; pass < 2; pass++) {
        for (size_t i = 0; i < json_object_array_length(fs); i++) {
            json_object *f = json_object_array_get_idx(fs, i), *g = NULL, *props = NULL, *cs = NULL;
            json_object_object_get_ex(f, "properties", &props);
            json_object_object_get_ex(f, "geometry", &g);
            json_object_object_get_ex(g, "coordinates", &cs);
            const char *type = text(g, "type");
            int point = type && !strcmp(type, "Point");
            if (!point && !(type && !strcmp(type, "LineString"))) return *msg = "Unsupported geometry", 1027;
            if (pass == 0 && point) {
                if (!json_object_object_get_ex(props, "id", &v)) return *msg = "Point without id", 1025;
                if (!json_object_is_type(v, json_type_int) && !json_object_is_type(v, json_type_double))
                    return *msg = "Point id is not a number", 1026;
                if (!idx(cs, 1)) return *msg = "Invalid Point", 1028;
                *PUSH(w->n, w->nn) = (Node){json_object_get_int(v), id, num(cs, 0), num(cs, 1), props,
                                            text(props, "category"), text(props, "link")};
            } else if (pass == 1 && !point) {
                size_t np = json_object_is_type(cs, json_type_array) ? json_object_array_length(cs) : 0;
                json_object *first = idx(cs, 0), *last = idx(cs, np - 1);
                int from = at(w, id, num(first, 0), num(first, 1)), to = at(w, id, num(last, 0), num(last, 1));
                if (np < 2 || from < 0 || to < 0) return *msg = "No node at an end of a LineString", 1028;
                if (w->dup && joined(w, from, to)) return *msg = "Duplicate arc", 1290;
                double length = 0;
                for (size_t k = 1; k < np; k++)
                    length += hypot(num(idx(cs, k), 0) - num(idx(cs, k - 1), 0), num(idx(cs, k), 1) - num(idx(cs, k - 1), 1));
                Arc *a = PUSH(w->a, w->na);
                *a = (Arc){from, to, -1, length};
                if (json_object_object_get_ex(props, "cost", &v)) a->cost = json_object_get_double(v);
                if (json_object_object_get_ex(props, "mask", &v)) a->mask = json_object_get_int(v);
            }
        }
    }
    return 0;
}

F(jint, WayFinderLoadLayer, jlong h, jstring layerName, jstring fileName, jint crs, jboolean crsOverride) {
    CHECK(h, -1)
    WayFinder *w = H(WayFinder, h);
    if (w->linked) FAIL(1288, 0, "Layers already linked", -1)
    char *path = str(e, fileName);
    FILE *f = fopen(path, "rb");
    free(path);
    if (!f) FAIL(513, errno, strerror(errno), -1)
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    char *buf = malloc(len + 1);
    rewind(f);
    len = fread(buf, 1, len, f);
    fclose(f);
    json_tokener *tok = json_tokener_new();
    json_object *root = json_tokener_parse_ex(tok, buf, len), *v;
    enum json_tokener_error err = json_tokener_get_error(tok);
    json_tokener_free(tok);
    free(buf);
    if (err != json_tokener_success) FAIL(err == json_tokener_continue ? 771 : 769, 0, json_tokener_error_desc(err), -1)
    int id = w->nl, nn = w->nn, na = w->na, type;
    const char *msg;
    if ((type = features(w, root, id, &msg))) {
        w->nn = nn, w->na = na;
        json_object_put(root);
        FAIL(type, 0, msg, -1)
    }
    const char *name = json_object_object_get_ex(root, "crs", &v) && json_object_object_get_ex(v, "properties", &v)
        ? text(v, "name") : NULL;
    if (!crsOverride && name && strrchr(name, ':')) crs = atoi(strrchr(name, ':') + 1);
    *PUSH(w->l, w->nl) = (Layer){str(e, layerName), crs, 1, root};
    return id;
}

F(jint, WayFinderLinkLayers, jlong h, jboolean skipMissingLayers) {
    CHECK(h, 0)
    WayFinder *w = H(WayFinder, h);
    int links = 0;
    for (int i = 0; i < w->nn; i++) {
        if (!w->n[i].link) continue;
        int l = layerByName(w, w->n[i].link), j = at(w, l, w->n[i].x, w->n[i].y);
        if (l < 0 && skipMissingLayers) continue;
        if (l < 0) FAIL(1289, 0, "Link to a layer not loaded", 0)
        if (j < 0) FAIL(1285, 0, "No node at the link's position", 0)
        *PUSH(w->a, w->na) = (Arc){i, j, -1, 0};
        links++;
    }
    w->linked = 1;
    return links;
}

F(jint, WayFinderFindLayer, jlong h, jstring layerName) {
    CHECK(h, -1)
    char *s = str(e, layerName);
    int id = layerByName(H(WayFinder, h), s);
    free(s);
    return id;
}

F(jlong, WayFinderGetLayer, jlong h, jint idLayer) {
    CHECK(h, 0)
    if (pick(e, H(WayFinder, h), idLayer, NULL) < 0) return 0;
    LayerRef *r = malloc(sizeof *r);
    *r = (LayerRef){H(WayFinder, h), idLayer};
    return HANDLE(r);
}

F(jint, WayFinderGetLayerCount, jlong h) {
    CHECK(h, 0)
    return H(WayFinder, h)->nl;
}

#define LAYER(h) (&H(LayerRef, h)->w->l[H(LayerRef, h)->id])

/* The node of the i-th POI of a layer, or -1. */
static int poi(LayerRef *r, int i) {
    for (int k = 0; k < r->w->nn; k++)
        if (r->w->n[k].layer == r->id && r->w->n[k].cat && i-- == 0) return k;
    return -1;
}

F(void, LayerDelete, jlong h) {
    CHECK(h, )
    free(H(LayerRef, h));
}

F(jint, LayerGetCRS, jlong h) {
    CHECK(h, 0)
    return LAYER(h)->crs;
}

F(jstring, LayerGetName, jlong h) {
    CHECK(h, NULL)
    return (*e)->NewStringUTF(e, LAYER(h)->name);
}

F(jint, LayerGetPoiCount, jlong h) {
    CHECK(h, 0)
    LayerRef *r = H(LayerRef, h);
    int n = 0;
    for (int k = 0; k < r->w->nn; k++) n += r->w->n[k].layer == r->id && r->w->n[k].cat;
    return n;
}

F(jstring, LayerGetPoi, jlong h, jint idPoi, jdoubleArray coords) {
    CHECK(h && coords, NULL)
    int k = idPoi < 0 ? -1 : poi(H(LayerRef, h), idPoi);
    if (k < 0) FAIL(4, 0, "POI index out of range", NULL)
    Node *n = &H(LayerRef, h)->w->n[k];
    (*e)->SetDoubleArrayRegion(e, coords, 0, 2, (jdouble[]){n->x, n->y});
    return (*e)->NewStringUTF(e, json_object_to_json_string_ext(n->props, JSON_C_TO_STRING_PLAIN));
}

F(jboolean, LayerIsSnapEnabled, jlong h) {
    CHECK(h, 0)
    return LAYER(h)->snap;
}

F(void, LayerSetSnapEnabled, jlong h, jboolean value) {
    CHECK(h, )
    LAYER(h)->snap = value;
}

/* ---- Finding the way ---- */

/* The node of a layer nearest to a point; with the layer's snap off, the node at it. */
static int snap(JNIEnv *e, WayFinder *w, int l, double x, double y) {
    int best = -1;
    double distance = 0;
    for (int i = 0; i < w->nn; i++) {
        double d = hypot(w->n[i].x - x, w->n[i].y - y);
        if (w->n[i].layer == l && (best < 0 || d < distance)) best = i, distance = d;
    }
    if (best < 0 || (!w->l[l].snap && distance != 0)) FAIL(1283, 0, "Point is not on a node", -1)
    return best;
}

static jint add(JNIEnv *e, jlong h, jint idLayer, jstring layerName, double x, double y, int source) {
    CHECK(h, -1)
    WayFinder *w = H(WayFinder, h);
    if (source && w->src >= 0) FAIL(1281, 0, "Source already specified", -1)
    int l = pick(e, w, idLayer, layerName), n = l < 0 ? -1 : snap(e, w, l, x, y);
    if (n < 0) return -1;
    if (source) w->src = n;
    else *PUSH(w->dst, w->nd) = n;
    return n;
}

F(jint, WayFinderAddSource1, jlong h, jint idLayer, jdouble x, jdouble y) {
    return add(e, h, idLayer, NULL, x, y, 1);
}

F(jint, WayFinderAddSource2, jlong h, jstring layerName, jdouble x, jdouble y) {
    return add(e, h, 0, layerName, x, y, 1);
}

F(jint, WayFinderAddDestination1, jlong h, jint idLayer, jdouble x, jdouble y) {
    return add(e, h, idLayer, NULL, x, y, 0);
}

F(jint, WayFinderAddDestination2, jlong h, jstring layerName, jdouble x, jdouble y) {
    return add(e, h, 0, layerName, x, y, 0);
}

/* Adds the POIs of a category as destinations: in one layer, or in all where all is set. */
static void addCategory(JNIEnv *e, jlong h, jint idLayer, jstring layerName, int all, jstring category) {
    CHECK(h, )
    WayFinder *w = H(WayFinder, h);
    int l = all ? -1 : pick(e, w, idLayer, layerName), found = 0;
    if (!all && l < 0) return;
    char *c = str(e, category);
    for (int i = 0; i < w->nn; i++)
        if ((all || w->n[i].layer == l) && w->n[i].cat && !strcmp(w->n[i].cat, c)) *PUSH(w->dst, w->nd) = i, found++;
    free(c);
    if (!found) thr(e, 1287, 0, "Category not found");
}

F(void, WayFinderAddDestinations1, jlong h, jint idLayer, jstring category) {
    addCategory(e, h, idLayer, NULL, 0, category);
}

F(void, WayFinderAddDestinations2, jlong h, jstring layerName, jstring category) {
    addCategory(e, h, 0, layerName, 0, category);
}

F(void, WayFinderAddDestinations3, jlong h, jstring category) {
    addCategory(e, h, 0, NULL, 1, category);
}

/* Dijkstra from the source over the arcs the mask allows: the cost to each node and its predecessor. */
static int solve(JNIEnv *e, WayFinder *w, double **cost, int **prev) {
    if (w->src < 0) FAIL(1282, 0, "Source not specified", 0)
    if (!w->nd) FAIL(1284, 0, "No destination", 0)
    double *d = *cost = malloc(w->nn * sizeof *d);
    int *p = *prev = malloc(w->nn * sizeof *p);
    char *done = calloc(w->nn, 1);
    for (int i = 0; i < w->nn; i++) d[i] = INFINITY;
    d[w->src] = 0;
    for (;;) {
        int u = -1;
        for (int i = 0; i < w->nn; i++)
            if (!done[i] && !isinf(d[i]) && (u < 0 || d[i] < d[u])) u = i;
        if (u < 0) break;
        done[u] = 1;
        for (int k = 0; k < w->na; k++) {
            Arc *a = &w->a[k];
            int v = a->from == u ? a->to : a->to == u ? a->from : -1;
            if (v >= 0 && (a->mask & w->mask) && d[u] + a->cost < d[v]) d[v] = d[u] + a->cost, p[v] = u;
        }
    }
    free(done);
    return 1;
}

/* The route from the source to a node, or NULL where it can't be reached. */
static Route *path(WayFinder *w, double *d, int *prev, int to) {
    if (isinf(d[to])) return NULL;
    int n = 1;
    for (int v = to; v != w->src; v = prev[v]) n++;
    Route *r = malloc(sizeof *r + n * sizeof(RouteNode));
    r->n = n;
    r->cost = d[to];
    for (int v = to, i = n - 1; i >= 0; v = prev[v], i--) {
        Node *node = &w->n[v];
        r->r[i] = (RouteNode){node->oid, v, node->layer, node->x, node->y};
    }
    return r;
}

F(jlong, WayFinderFindShortestPath, jlong h) {
    CHECK(h, 0)
    WayFinder *w = H(WayFinder, h);
    double *d;
    int *prev;
    if (!solve(e, w, &d, &prev)) return 0;
    int best = w->dst[0];
    for (int i = 1; i < w->nd; i++)
        if (d[w->dst[i]] < d[best]) best = w->dst[i];
    Route *r = path(w, d, prev, best);
    free(d), free(prev);
    return HANDLE(r);
}

F(jlong, WayFinderFindShortestPaths, jlong h, jboolean addEmpty) {
    CHECK(h, 0)
    WayFinder *w = H(WayFinder, h);
    double *d;
    int *prev;
    if (!solve(e, w, &d, &prev)) return 0;
    RouteSet *s = calloc(1, sizeof *s);
    for (int i = 0; i < w->nd; i++) {
        Route *r = path(w, d, prev, w->dst[i]);
        if (r || addEmpty) *PUSH(s->r, s->n) = r;
    }
    free(d), free(prev);
    return HANDLE(s);
}

F(void, WayFinderReset, jlong h) {
    CHECK(h, )
    H(WayFinder, h)->src = -1;
    H(WayFinder, h)->nd = 0;
}

/* Sets the cost of the arcs joining two nodes whose mask shares a bit with mask; the old cost. */
static jfloat change(JNIEnv *e, WayFinder *w, float cost, int from, int to, int mask) {
    float old = 0;
    int found = 0;
    for (int k = 0; k < w->na; k++) {
        Arc *a = &w->a[k];
        if (joins(a, from, to) && (a->mask & mask)) {
            if (!found++) old = a->cost;
            a->cost = cost;
        }
    }
    if (!found) FAIL(1285, 0, "No arc between the nodes", 0)
    return old;
}

F(jfloat, WayFinderChangeCost1, jlong h, jfloat newCost, jint idNodeFrom, jint idNodeTo, jint mask) {
    CHECK(h, 0)
    WayFinder *w = H(WayFinder, h);
    if (idNodeFrom < 0 || idNodeTo < 0 || idNodeFrom >= w->nn || idNodeTo >= w->nn) FAIL(1291, 0, "Illegal node", 0)
    return change(e, w, newCost, idNodeFrom, idNodeTo, mask);
}

/* The node of a layer with an original id, or -1. */
static int byOid(WayFinder *w, int layer, int oid) {
    for (int i = 0; i < w->nn; i++)
        if (w->n[i].layer == layer && w->n[i].oid == oid) return i;
    return -1;
}

F(jfloat, WayFinderChangeCost2, jlong h, jfloat newCost, jint layerFrom, jint oidNodeFrom, jint layerTo, jint oidNodeTo, jint mask) {
    CHECK(h, 0)
    WayFinder *w = H(WayFinder, h);
    int from = byOid(w, layerFrom, oidNodeFrom), to = byOid(w, layerTo, oidNodeTo);
    if (from < 0 || to < 0) FAIL(1285, 0, "Node not found", 0)
    return change(e, w, newCost, from, to, mask);
}

/* ---- Routes and route sets ---- */

F(void, RouteDelete, jlong h) {
    CHECK(h, )
    free(H(Route, h));
}

F(jint, RouteCount, jlong h) {
    CHECK(h, 0)
    return H(Route, h)->n;
}

F(jfloat, RouteCost, jlong h) {
    CHECK(h, 0)
    return H(Route, h)->cost;
}

F(void, RouteGetNode, jlong h, jint i, jdoubleArray coords, jintArray ids) {
    CHECK(h && coords && ids, )
    Route *r = H(Route, h);
    if (i < 0 || i >= r->n) FAIL(4, 0, "Node index out of range", )
    RouteNode *n = &r->r[i];
    (*e)->SetDoubleArrayRegion(e, coords, 0, 2, (jdouble[]){n->x, n->y});
    (*e)->SetIntArrayRegion(e, ids, 0, 3, (jint[]){n->oid, n->id, n->layer});
}

F(void, RouteExport, jlong h, jstring fileName) {
    CHECK(h, )
    Route *r = H(Route, h);
    json_object *line = json_object_new_array(), *g = json_object_new_object(), *p = json_object_new_object(),
                *f = json_object_new_object();
    for (int i = 0; i < r->n; i++) {
        json_object *position = json_object_new_array();
        json_object_array_add(position, json_object_new_double(r->r[i].x));
        json_object_array_add(position, json_object_new_double(r->r[i].y));
        json_object_array_add(line, position);
    }
    json_object_object_add(g, "type", json_object_new_string("LineString"));
    json_object_object_add(g, "coordinates", line);
    json_object_object_add(p, "cost", json_object_new_double(r->cost));
    json_object_object_add(f, "type", json_object_new_string("Feature"));
    json_object_object_add(f, "geometry", g);
    json_object_object_add(f, "properties", p);
    char *path = str(e, fileName);
    FILE *out = fopen(path, "w");
    int err = errno;
    free(path);
    if (out) fputs(json_object_to_json_string_ext(f, JSON_C_TO_STRING_PLAIN), out), fclose(out);
    json_object_put(f);
    if (!out) thr(e, 514, err, strerror(err));
}

F(void, RouteSetDelete, jlong h) {
    CHECK(h, )
    RouteSet *s = H(RouteSet, h);
    for (int i = 0; i < s->n; i++) free(s->r[i]);
    free(s->r), free(s);
}

F(jint, RouteSetCount, jlong h) {
    CHECK(h, 0)
    return H(RouteSet, h)->n;
}

F(jlong, RouteSetGetRoute, jlong h, jint i) {
    CHECK(h, 0)
    RouteSet *s = H(RouteSet, h);
    if (i < 0 || i >= s->n) FAIL(4, 0, "Route index out of range", 0)
    Route *r = s->r[i], *copy = r ? malloc(sizeof *r + r->n * sizeof(RouteNode)) : NULL;
    if (r) memcpy(copy, r, sizeof *r + r->n * sizeof(RouteNode));
    return HANDLE(copy);
}
