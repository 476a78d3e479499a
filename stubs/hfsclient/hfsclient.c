/*
 * STAND-IN for the native HFS client library (libhfsclient), which can't be had here. It is not
 * the real library: it holds just the functions that HfsClientService calls through Clibrary, each
 * a real client of the HFS server stand-in (stubs/server) over the HFS wire protocol. The Maven
 * build compiles it with gcc into target/libhfsclient.so. Booleans are C ints, Java longs int64_t.
 */
#include <arpa/inet.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <wchar.h>

#define VALUE_PORT 8820
#define MAIN_FILE 4
#define INFO_SIZE 665 /* FileInfo on the wire */

#pragma pack(push, 1)
typedef struct {
    char tsDirName[255];
    char tsTableName[256];
    char tsFileName[255];
    char tsFileType[32];
    int64_t uiFileSize;
    char tsCreateDate[20];
    char tsModifyDate[20];
    char MD5[33];
    char btFlag;
    char bIsDir;
    int32_t NodeID;
    int64_t ulPos;
    int64_t ulSize;
    char tsVirtualName[287];
    int64_t uiFileCount;
    int64_t uiDirCount;
    char pData[8];
} HFS_FILE_INFO;
#pragma pack(pop)
_Static_assert(sizeof(HFS_FILE_INFO) == 1212, "HFS_FILE_INFO is packed, 1212 bytes");

typedef struct {
    char ip[64];
    int64_t handle, pos, size;
    char info[INFO_SIZE];
} STREAM;

typedef struct {
    char *data;
    int len;
} BUF;

static char g_ip[64];
static int g_port;

static void put(BUF *b, const void *p, int n) {
    b->data = realloc(b->data, b->len + n);
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void put_str(BUF *b, const char *s) { put(b, s, strlen(s) + 1); }

static int connect_to(const char *ip, int port) {
    struct sockaddr_in a = {0};
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s >= 0 && (inet_pton(AF_INET, ip, &a.sin_addr) != 1 || connect(s, (struct sockaddr *)&a, sizeof a) != 0)) {
        close(s);
        s = -1;
    }
    return s;
}

/* Sends or receives n bytes in full. */
static int io(int s, void *p, int n, int sending) {
    for (int done = 0, k; done < n; done += k)
        if ((k = sending ? send(s, (char *)p + done, n - done, 0) : recv(s, (char *)p + done, n - done, 0)) <= 0)
            return 0;
    return 1;
}

/*
 * One request on its own connection; frees the params. Returns the code at offset 18 (-20 when
 * the connection fails) and, where reply is given, the payload in it (the caller frees it).
 */
static int request(const char *ip, int port, short main_cmd, short sub, BUF *params, BUF *reply) {
    char head[38] = {0};
    int len = 38 + params->len, code = -20, s = connect_to(ip, port);
    memcpy(head + 6, &len, 4);
    memcpy(head + 10, &main_cmd, 2);
    memcpy(head + 12, &sub, 2);
    memcpy(head + 30, "1.0.0", 5);
    if (s >= 0 && io(s, head, 38, 1) && io(s, params->data, params->len, 1) && io(s, head, 38, 0)) {
        memcpy(&len, head + 6, 4);
        BUF r = {malloc(len - 38), len - 38};
        if (io(s, r.data, r.len, 0))
            memcpy(&code, head + 18, 4);
        if (reply)
            *reply = r;
        else
            free(r.data);
    }
    if (s >= 0)
        close(s);
    free(params->data);
    return code;
}

static BUF name_mode(const char *name, const char *mode) {
    BUF p = {0};
    int n = strlen(name);
    put(&p, &n, 4);
    put_str(&p, name);
    put_str(&p, mode);
    return p;
}

/* FileInfo (665 bytes, wire layout) into HFS_FILE_INFO. */
static void fill(HFS_FILE_INFO *d, const char *w) {
    memset(d, 0, sizeof *d);
    memcpy(d->tsDirName, w, 255);
    memcpy(d->tsFileName, w + 255, 255);
    memcpy(d->tsFileType, w + 510, 32);
    memcpy(&d->uiFileSize, w + 542, 8);
    memcpy(d->tsCreateDate, w + 550, 20);
    memcpy(d->tsModifyDate, w + 570, 20);
    memcpy(d->MD5, w + 590, 33);
    d->btFlag = w[623];
    d->bIsDir = w[624];
    memcpy(&d->NodeID, w + 625, 4);
    memcpy(&d->ulPos, w + 633, 8);
    memcpy(&d->ulSize, w + 641, 8);
    memcpy(&d->uiFileCount, w + 649, 8);
    memcpy(&d->uiDirCount, w + 657, 8);
}

/* wchar_t (UTF-32) to UTF-8. */
static void utf8(const wchar_t *w, char *o, size_t size) {
    for (char *end = o + size - 5; *w && o < end; w++) {
        unsigned c = *w;
        int n = c < 0x80 ? 0 : c < 0x800 ? 1 : c < 0x10000 ? 2 : 3;
        *o++ = n ? (0xF0 << (3 - n) & 0xFF) | c >> (6 * n) : c;
        while (n--)
            *o++ = 0x80 | (c >> (6 * n) & 0x3F);
    }
    *o = 0;
}

int CheckNetWork(const char *ip, int port) {
    int s = connect_to(ip, port);
    if (s >= 0)
        close(s);
    return s >= 0;
}

int InitApplication(const char *ip, int port, int id, const char *name, const char *key) {
    char perm[331] = {0};
    BUF p = {0}, r = {0};
    snprintf(g_ip, sizeof g_ip, "%s", ip);
    g_port = port;
    memcpy(perm, &id, 4);
    strncpy(perm + 4, name, 63);
    strncpy(perm + 68, key, 63);
    put(&p, perm, sizeof perm);
    int ok = request(g_ip, g_port, 7, 0x0501, &p, &r) == 0 && r.len == sizeof perm;
    free(r.data);
    return ok;
}

int IsFileExist(const char *name) {
    BUF p = {0};
    put_str(&p, name);
    return request(g_ip, g_port, MAIN_FILE, 0x0100, &p, NULL) == 0;
}

/* The node that FILE_NODE names for the file: the first of its ';' list. */
static int file_node(const char *name, const char *mode, char ip[64]) {
    BUF p = name_mode(name, mode), r = {0};
    int ok = request(g_ip, g_port, MAIN_FILE, 0x010A, &p, &r) == 0 && r.len > 1;
    if (ok)
        snprintf(ip, 64, "%.*s", (int)strcspn(r.data, ";"), r.data);
    free(r.data);
    return ok;
}

void *OpenStream(const char *name, const char *mode) {
    STREAM *s = calloc(1, sizeof *s);
    BUF p, r = {0};
    if (file_node(name, mode, s->ip)) {
        p = name_mode(name, mode);
        if (request(s->ip, VALUE_PORT, MAIN_FILE, 0x0101, &p, &r) == 0 && r.len == 8 + INFO_SIZE) {
            memcpy(&s->handle, r.data, 8);
            memcpy(s->info, r.data + 8, INFO_SIZE);
            memcpy(&s->size, s->info + 542, 8);
            free(r.data);
            return s;
        }
    }
    free(r.data);
    free(s);
    return NULL;
}

int64_t ReadStream(STREAM *s, char *buffer, int64_t count) {
    BUF p = {0}, r = {0};
    int n = count;
    put(&p, &s->handle, 8);
    put(&p, &n, 4);
    put(&p, &s->pos, 8);
    int code = request(s->ip, VALUE_PORT, MAIN_FILE, 0x0104, &p, &r);
    if (code > 0) {
        memcpy(buffer, r.data, r.len);
        s->pos += r.len;
    }
    free(r.data);
    return code > 0 ? r.len : code;
}

int64_t WriteStream(STREAM *s, const char *buffer, int64_t count) {
    BUF p = {0};
    int n = count;
    put(&p, &s->handle, 8);
    put(&p, &n, 4);
    put(&p, &s->pos, 8);
    put(&p, buffer, n);
    int code = request(s->ip, VALUE_PORT, MAIN_FILE, 0x010D, &p, NULL);
    if (code > 0)
        s->pos += code;
    return code;
}

long EofStream(STREAM *s) { return s->pos >= s->size ? -1 : 0; }

int64_t CloseStream(STREAM *s) {
    BUF p = {0};
    put(&p, &s->handle, 8);
    int code = request(s->ip, VALUE_PORT, MAIN_FILE, 0x0300, &p, NULL);
    free(s);
    return code;
}

int GetStreamInfo(STREAM *s, HFS_FILE_INFO *info) {
    if (s)
        fill(info, s->info);
    return s != NULL;
}

int64_t DeleteFileEx(const char *name) {
    char ip[64];
    BUF p = {0};
    if (!file_node(name, "rb", ip))
        return -1;
    put_str(&p, name);
    int code = request(ip, VALUE_PORT, MAIN_FILE, 0x0105, &p, NULL);
    return code == 0 ? 1 : code;
}

int UploadStream(const char *local, const char *server) {
    FILE *f = fopen(local, "rb");
    STREAM *s = f ? OpenStream(server, "wb") : NULL;
    char buf[65536];
    size_t n;
    int ok = s != NULL;
    while (ok && (n = fread(buf, 1, sizeof buf, f)) > 0)
        ok = WriteStream(s, buf, n) == (int64_t)n;
    if (f)
        fclose(f);
    if (s)
        CloseStream(s);
    return ok;
}

int UploadStream_U(const wchar_t *local, const char *server) {
    char path[4096];
    utf8(local, path, sizeof path);
    return UploadStream(path, server);
}

int DownloadStream(const char *server, const char *local) {
    STREAM *s = OpenStream(server, "rb");
    FILE *f = s ? fopen(local, "wb") : NULL;
    char buf[65536];
    int64_t n = 0;
    int ok = f != NULL;
    while (ok && (n = ReadStream(s, buf, sizeof buf)) > 0)
        ok = fwrite(buf, 1, n, f) == (size_t)n;
    if (f)
        fclose(f);
    if (s)
        CloseStream(s);
    return ok && n == 0;
}

int DownloadStream_U(const char *server, const wchar_t *local) {
    char path[4096];
    utf8(local, path, sizeof path);
    return DownloadStream(server, path);
}

/* FILE_MD5 (stand-in server): the info of a file with that MD5; a non-empty dst is stored from it. */
static int file_md5(const char *md5, const char *dst, HFS_FILE_INFO *info) {
    BUF p = {0}, r = {0};
    put_str(&p, md5);
    put_str(&p, dst);
    int ok = request(g_ip, g_port, MAIN_FILE, 0x010E, &p, &r) == 0 && r.len == INFO_SIZE;
    if (ok && info)
        fill(info, r.data);
    free(r.data);
    return ok;
}

int GetFileInfoByMD5(const char *md5, HFS_FILE_INFO *info) { return file_md5(md5, "", info); }

/* Where the server holds a file with that MD5, dst is stored from it: no stream, status 1. */
void *OpenStreamForUpload(int64_t appid, const char *file, const char *mode, const char *dst, const char *md5,
                          int *status) {
    *status = *md5 && file_md5(md5, dst, NULL);
    return *status ? NULL : OpenStream(dst, mode);
}

int64_t WriteRec2Table(const char *table) {
    BUF p = {0};
    put_str(&p, table);
    return request(g_ip, g_port, MAIN_FILE, 0x020C, &p, NULL);
}

int AddDisCvtTask(const char *src, const char *dst, const char *type, int convert) {
    BUF p = {0};
    put_str(&p, src);
    put_str(&p, dst);
    put_str(&p, type);
    put(&p, &convert, 4);
    return request(g_ip, g_port, 5, 0x0701, &p, NULL);
}

/* The task's destination name into dst (at most *len bytes with its zero); *len becomes its length. */
int QueryDisCvtTask(int id, char *dst, int *len) {
    BUF p = {0}, r = {0};
    put(&p, &id, 4);
    int ok = request(g_ip, g_port, 5, 0x0702, &p, &r) == 0 && r.len > 0;
    if (ok) {
        snprintf(dst, *len, "%s", r.data);
        *len = strlen(r.data);
    }
    free(r.data);
    return ok;
}
