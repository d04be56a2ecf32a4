/*
 * Stand-in for libtelvolin-console.so: the USB fiscal token (0x317D:0x1000) and the fiscal server
 * behind it, neither to be had here. It implements telvolin.PksToken's natives. The token is
 * reached through PksToken.getDevice() (a JNI up-call) on every request; the register's state
 * (sessions, shift, cash in the drawer, the open shift's documents) lives in memory, and each JSON
 * request gets a JSON answer computed from it and that state:
 *   {"code":0,"message":"OK","data":{...}} or {"code":N,"message":"..."}.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

#define SESSIONS 8
enum { DEPOSIT, WITHDRAW, SALE, KINDS };
static const char *KIND_NAMES[KINDS] = { "deposit", "withdraw", "sale" };

typedef struct {
    pthread_cond_t wake;
    int stop;
    char server[160];
    struct { char token[33], role[64]; } sessions[SESSIONS];
    int next_session, shift_open, shift_number, documents;
    long long cash;
    struct { int count; long long sum; } shift[KINDS];
} Token;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Token *handle(JNIEnv *env, jobject self)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_handle", "J");
    return (Token *) (intptr_t) (*env)->GetLongField(env, self, f);
}

static void set_handle(JNIEnv *env, jobject self, Token *t)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "_handle", "J");
    (*env)->SetLongField(env, self, f, (jlong) (intptr_t) t);
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t n)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void config_get(JNIEnv *env, jobject map, const char *key, char *out, size_t n)
{
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "get",
                                        "(Ljava/lang/Object;)Ljava/lang/Object;");
    jstring v = (*env)->CallObjectMethod(env, map, get, (*env)->NewStringUTF(env, key));
    out[0] = 0;
    if (v) copy_string(env, v, out, n);
}

/* The permitted token's device name through PksToken.getDevice(); 0 when none is attached. */
static int token_device(JNIEnv *env, jobject self, char *out, size_t n)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getDevice", "()Landroid/hardware/usb/UsbDevice;");
    jobject dev = (*env)->CallStaticObjectMethod(env, cls, get);
    if ((*env)->ExceptionCheck(env) || !dev) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID name = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dev), "getDeviceName", "()Ljava/lang/String;");
    copy_string(env, (*env)->CallObjectMethod(env, dev, name), out, n);
    return 1;
}

/* ---- a small JSON reader: every function takes NULL for "missing" ---- */

static const char *ws(const char *p)
{
    if (!p) return "";
    while (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') p++;
    return p;
}

/* Decodes the string at p into out; returns the position after it, or NULL. */
static const char *str(const char *p, char *out, size_t n)
{
    size_t i = 0;
    p = ws(p);
    if (*p != '"') return NULL;
    for (p++; *p != '"'; p++) {
        unsigned c = (unsigned char) *p;
        if (!c) return NULL;
        if (c == '\\') {
            const char *map = "b\bf\fn\nr\rt\t", *e;
            c = (unsigned char) *++p;
            if (c == 'u') {
                if (sscanf(p + 1, "%4x", &c) != 1) return NULL;
                p += 4;
                if (c >= 0x80) {
                    char u[3];
                    int k = c < 0x800 ? 2 : 3;
                    u[0] = k == 2 ? 0xC0 | c >> 6 : 0xE0 | c >> 12;
                    u[1] = k == 2 ? 0x80 | (c & 0x3F) : 0x80 | (c >> 6 & 0x3F);
                    u[2] = 0x80 | (c & 0x3F);
                    for (int j = 0; j < k - 1 && i + 1 < n; j++) out[i++] = u[j];
                    c = (unsigned char) u[k - 1];
                }
            } else if (c && (e = strchr(map, c)) && (e - map) % 2 == 0) {
                c = (unsigned char) e[1];
            } else if (!c) {
                return NULL;
            }
        }
        if (i + 1 < n) out[i++] = (char) c;
    }
    out[i] = 0;
    return p + 1;
}

/* Returns the position after the value at p, or NULL. */
static const char *skip(const char *p)
{
    char tmp[2];
    p = ws(p);
    if (*p == '"') return str(p, tmp, sizeof tmp);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                p = ws(str(p, tmp, sizeof tmp));
                if (*p++ != ':') return NULL;
            }
            p = ws(skip(p));
            if (*p == ',') p++;
            else return *p == close ? p + 1 : NULL;
        }
    }
    const char *s = p;
    while (*p && strchr("+-.0123456789eEtrufalsn", *p)) p++;
    return p > s ? p : NULL;
}

/* The value of member key of the object at obj, or NULL. */
static const char *member(const char *obj, const char *key)
{
    char k[64];
    const char *p = ws(obj);
    if (*p != '{') return NULL;
    for (p = ws(p + 1); *p == '"'; p = ws(p + 1)) {
        const char *v = ws(str(p, k, sizeof k));
        if (*v != ':') return NULL;
        if (!strcmp(k, key)) return ws(v + 1);
        p = ws(skip(v + 1));
        if (*p != ',') break;
    }
    return NULL;
}

static int num(const char *p, double *out)
{
    char *end;
    p = ws(p);
    *out = strtod(p, &end);
    return end > p;
}

/* A money amount in qepik (hundredths); 0 when missing or not positive. */
static long long money(const char *p)
{
    double d;
    return num(p, &d) && d > 0 ? llround(d * 100) : 0;
}

/* ---- answers ---- */

static void escape(const char *s, char *out, size_t n)
{
    size_t i = 0;
    for (; *s && i + 7 < n; s++) {
        if (*s == '"' || *s == '\\') out[i++] = '\\';
        if ((unsigned char) *s < 0x20) i += sprintf(out + i, "\\u%04x", *s);
        else out[i++] = *s;
    }
    out[i] = 0;
}

static int reply(char *out, size_t n, int code, const char *text)
{
    if (code) snprintf(out, n, "{\"code\":%d,\"message\":\"%s\"}", code, text);
    else snprintf(out, n, "{\"code\":0,\"message\":\"OK\",\"data\":%s}", text);
    return code;
}

static void report(Token *t, char *out, size_t n)
{
    int k = snprintf(out, n, "{\"shift_number\":%d", t->shift_number);
    for (int i = 0; i < KINDS; i++)
        k += snprintf(out + k, n - k, ",\"%s\":{\"count\":%d,\"sum\":%.2f}", KIND_NAMES[i],
                      t->shift[i].count, t->shift[i].sum / 100.0);
    snprintf(out + k, n - k, ",\"cash\":%.2f}", t->cash / 100.0);
}

static int session(Token *t, const char *token)
{
    for (int i = 0; token && *token && i < SESSIONS; i++)
        if (!strcmp(t->sessions[i].token, token)) return i;
    return -1;
}

static int process(Token *t, const char *req, const char *device, char *out, size_t n)
{
    char op[32], tok[64], role[64], pin[64], type[16], d[1024], e[256];
    const char *par = member(req, "parameters");
    if (!str(member(req, "operationId"), op, sizeof op)) return reply(out, n, 1, "bad request");

    if (!strcmp(op, "getInfo")) {
        escape(device, e, sizeof e);
        snprintf(d, sizeof d, "{\"token\":\"%s\",\"vendor_id\":%d,\"product_id\":%d,\"server\":\"%s\","
                 "\"shift_open\":%s,\"shift_number\":%d,\"documents\":%d,\"cash\":%.2f}", e, 0x317D, 0x1000,
                 t->server, t->shift_open ? "true" : "false", t->shift_number, t->documents, t->cash / 100.0);
        return reply(out, n, 0, d);
    }
    if (!strcmp(op, "toLogin")) {
        unsigned char r[16];
        if (!str(member(par, "role"), role, sizeof role) || !str(member(par, "pin"), pin, sizeof pin))
            return reply(out, n, 1, "bad request");
        if (!*pin) return reply(out, n, 3, "empty pin");
        if (getrandom(r, sizeof r, 0) != (ssize_t) sizeof r) return reply(out, n, 9, "token failure");
        int s = t->next_session++ % SESSIONS;
        for (int i = 0; i < 16; i++) sprintf(t->sessions[s].token + 2 * i, "%02x", r[i]);
        snprintf(t->sessions[s].role, sizeof t->sessions[s].role, "%s", role);
        escape(role, e, sizeof e);
        snprintf(d, sizeof d, "{\"access_token\":\"%s\",\"role\":\"%s\"}", t->sessions[s].token, e);
        return reply(out, n, 0, d);
    }

    int s = session(t, str(member(par, "access_token"), tok, sizeof tok) ? tok : NULL);
    if (s < 0) return reply(out, n, 3, "invalid access token");

    if (!strcmp(op, "toLogout")) {
        t->sessions[s].token[0] = 0;
        return reply(out, n, 0, "{}");
    }
    if (!strcmp(op, "getShiftStatus")) {
        snprintf(d, sizeof d, "{\"shift_open\":%s,\"shift_number\":%d}", t->shift_open ? "true" : "false",
                 t->shift_number);
        return reply(out, n, 0, d);
    }
    if (!strcmp(op, "openShift")) {
        if (t->shift_open) return reply(out, n, 4, "shift is already open");
        t->shift_open = 1;
        t->shift_number++;
        memset(t->shift, 0, sizeof t->shift);
        snprintf(d, sizeof d, "{\"shift_number\":%d}", t->shift_number);
        return reply(out, n, 0, d);
    }
    if (!strcmp(op, "closeShift") || !strcmp(op, "getXReport")) {
        if (!t->shift_open) return reply(out, n, 4, "shift is not open");
        t->shift_open = strcmp(op, "closeShift");
        report(t, d, sizeof d);
        return reply(out, n, 0, d);
    }
    if (strcmp(op, "createDocument")) return reply(out, n, 6, "unknown operation");

    const char *data = member(par, "data");
    int kind = 0;
    if (!str(member(par, "doc_type"), type, sizeof type)) type[0] = 0;
    while (kind < KINDS && strcmp(type, KIND_NAMES[kind])) kind++;
    if (kind == KINDS) return reply(out, n, 1, "unknown doc_type");
    if (!t->shift_open) return reply(out, n, 4, "shift is not open");

    long long sum = 0;
    if (kind == SALE) {
        /* a sale's sum is computed from its items: price x quantity */
        const char *it = ws(member(data, "items"));
        double price, quantity;
        if (*it != '[') return reply(out, n, 1, "sale without items");
        for (it = ws(it + 1); *it == '{'; it = ws(it + 1)) {
            if (!num(member(it, "price"), &price) || !num(member(it, "quantity"), &quantity))
                return reply(out, n, 1, "bad item");
            sum += llround(price * quantity * 100);
            it = ws(skip(it));
            if (*it != ',') break;
        }
    } else {
        sum = money(member(data, "sum"));
    }
    if (sum <= 0) return reply(out, n, 1, "bad sum");
    if (kind == WITHDRAW && sum > t->cash) return reply(out, n, 5, "not enough cash");

    t->cash += kind == WITHDRAW ? -sum : sum;
    t->shift[kind].count++;
    t->shift[kind].sum += sum;
    t->documents++;
    snprintf(d, sizeof d, "{\"document_number\":%d,\"shift_number\":%d,\"doc_type\":\"%s\",\"sum\":%.2f,"
             "\"cash\":%.2f}", t->documents, t->shift_number, KIND_NAMES[kind], sum / 100.0, t->cash / 100.0);
    return reply(out, n, 0, d);
}

/* ---- PksToken's natives ---- */

JNIEXPORT void JNICALL Java_telvolin_PksToken_nativeCTOR(JNIEnv *env, jobject self, jobject config)
{
    char host[128], port[16];
    Token *t = calloc(1, sizeof *t);
    pthread_cond_init(&t->wake, NULL);
    config_get(env, config, "/server.host", host, sizeof host);
    config_get(env, config, "/server.port", port, sizeof port);
    snprintf(t->server, sizeof t->server, "%s:%s", host, port);
    pthread_mutex_lock(&lock);
    set_handle(env, self, t);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_telvolin_PksToken_nativeStart(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    Token *t = handle(env, self);
    while (t && !t->stop) pthread_cond_wait(&t->wake, &lock);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_telvolin_PksToken_nativeStop(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    Token *t = handle(env, self);
    if (t) {
        t->stop = 1;
        pthread_cond_signal(&t->wake);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_telvolin_PksToken_nativeDTOR(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    Token *t = handle(env, self);
    set_handle(env, self, NULL);
    pthread_mutex_unlock(&lock);
    if (t) {
        pthread_cond_destroy(&t->wake);
        free(t);
    }
}

JNIEXPORT jstring JNICALL Java_telvolin_PksToken_nativeProcessJson(JNIEnv *env, jobject self, jstring json)
{
    char out[1536], device[128];
    int attached = token_device(env, self, device, sizeof device);
    const char *req = json ? (*env)->GetStringUTFChars(env, json, NULL) : NULL;
    pthread_mutex_lock(&lock);
    Token *t = handle(env, self);
    if (!t) reply(out, sizeof out, 2, "token library stopped");
    else if (!attached) reply(out, sizeof out, 2, "no permitted token attached");
    else process(t, req, device, out, sizeof out);
    pthread_mutex_unlock(&lock);
    if (req) (*env)->ReleaseStringUTFChars(env, json, req);
    return (*env)->NewStringUTF(env, out);
}
