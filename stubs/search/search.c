/*
 * Stand-in for the app's native "search" library (libsearch.so), which is not in the tree: the JNI side of
 * SearchDbAdapterNDK over the system's SQLite (FTS4, fts4aux, porter, matchinfo and snippet come with it).
 * One connection, as the callers imply. A statement handle is the sqlite3_stmt pointer (0 = none); step returns
 * one row with every column as text, or null at the end. Errors are thrown as
 * android.database.sqlite.SQLiteException with SQLite's message.
 * It adds the two SQL functions the queries call and SQLite lacks, rank and srank: a weighted Okapi BM25 score of
 * the row from matchinfo(..., 'pcxnals') and one weight per column (1.0 for a column given none), higher for a
 * better match.
 * The Maven build (pom.xml, execution "search") compiles it with gcc into the build directory, which surefire
 * gives the tests as java.library.path.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <sqlite3.h>

static sqlite3 *db;

static void throw_sqlite(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "android/database/sqlite/SQLiteException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

/* BM25 over matchinfo 'pcxnals': p, c, then x (3 per phrase and column: hits in this row, hits in all rows, rows
 * with a hit), n (rows), a (average tokens per column), l (tokens of this row per column), s. */
static void bm25(sqlite3_context *ctx, int argc, sqlite3_value **argv) {
    const double k1 = 1.2, b = 0.75;
    const unsigned int *info = (const unsigned int *) sqlite3_value_blob(argv[0]);
    int size = sqlite3_value_bytes(argv[0]) / (int) sizeof(unsigned int);
    if (info == NULL || size < 2) {
        sqlite3_result_error(ctx, "wrong argument to rank(): matchinfo 'pcxnals' expected", -1);
        return;
    }
    int phrases = (int) info[0], columns = (int) info[1];
    if (size < 2 + 3 * phrases * columns + 1 + 3 * columns) {
        sqlite3_result_error(ctx, "wrong argument to rank(): matchinfo 'pcxnals' expected", -1);
        return;
    }
    const unsigned int *hits = info + 2;
    double rows = info[2 + 3 * phrases * columns];
    const unsigned int *average = info + 3 + 3 * phrases * columns;
    const unsigned int *length = average + columns;
    double score = 0.0;
    for (int i = 0; i < phrases; i++) {
        for (int j = 0; j < columns; j++) {
            double tf = hits[3 * (i * columns + j)], df = hits[3 * (i * columns + j) + 2];
            double weight = j + 1 < argc ? sqlite3_value_double(argv[j + 1]) : 1.0;
            if (tf <= 0 || weight == 0.0) {
                continue;
            }
            double idf = log(1.0 + (rows - df + 0.5) / (df + 0.5));
            double norm = average[j] > 0 ? length[j] / (double) average[j] : 1.0;
            score += weight * idf * tf * (k1 + 1) / (tf + k1 * (1 - b + b * norm));
        }
    }
    sqlite3_result_double(ctx, score);
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_close(JNIEnv *env, jclass type) {
    /* statements still open keep the old connection until they are finalized */
    sqlite3_close_v2(db);
    db = NULL;
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_openDb(JNIEnv *env, jclass type,
        jstring path) {
    Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_close(env, type);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) {
        return;
    }
    int rc = sqlite3_open_v2(name, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (rc == SQLITE_OK) {
        rc = sqlite3_create_function(db, "rank", -1, SQLITE_UTF8, NULL, bm25, NULL, NULL);
    }
    if (rc == SQLITE_OK) {
        rc = sqlite3_create_function(db, "srank", -1, SQLITE_UTF8, NULL, bm25, NULL, NULL);
    }
    if (rc != SQLITE_OK) {
        throw_sqlite(env, db != NULL ? sqlite3_errmsg(db) : sqlite3_errstr(rc));
        sqlite3_close_v2(db);
        db = NULL;
    }
}

/* Prepares the first statement of sql from offset *start on; *start moves past it. */
static sqlite3_stmt *prepare(JNIEnv *env, jstring sql, int *start) {
    sqlite3_stmt *stmt = NULL;
    if (db == NULL) {
        throw_sqlite(env, "the search database is not open");
        return NULL;
    }
    const jchar *text = (*env)->GetStringChars(env, sql, NULL);
    if (text == NULL) {
        return NULL;
    }
    int bytes = (*env)->GetStringLength(env, sql) * (int) sizeof(jchar);
    const void *tail = NULL;
    int rc = sqlite3_prepare16_v2(db, (const char *) text + *start, bytes - *start, &stmt, &tail);
    *start = tail != NULL ? (int) ((const char *) tail - (const char *) text) : bytes;
    (*env)->ReleaseStringChars(env, sql, text);
    if (rc != SQLITE_OK) {
        throw_sqlite(env, sqlite3_errmsg(db));
        return NULL;
    }
    return stmt;
}

JNIEXPORT jlong JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_prepareStmt(JNIEnv *env,
        jclass type, jstring query) {
    int start = 0;
    return (jlong) (intptr_t) prepare(env, query, &start);
}

JNIEXPORT jobjectArray JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_step(JNIEnv *env,
        jclass type, jlong handle) {
    sqlite3_stmt *stmt = (sqlite3_stmt *) (intptr_t) handle;
    if (stmt == NULL) {
        throw_sqlite(env, "no statement");
        return NULL;
    }
    int rc = sqlite3_step(stmt);
    if (rc == SQLITE_DONE) {
        return NULL;
    }
    if (rc != SQLITE_ROW) {
        throw_sqlite(env, sqlite3_errmsg(sqlite3_db_handle(stmt)));
        return NULL;
    }
    int n = sqlite3_column_count(stmt);
    jobjectArray row = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; row != NULL && i < n; i++) {
        const jchar *text = (const jchar *) sqlite3_column_text16(stmt, i);
        if (text != NULL) {
            jstring value = (*env)->NewString(env, text, sqlite3_column_bytes16(stmt, i) / (int) sizeof(jchar));
            if (value == NULL) {
                return NULL;
            }
            (*env)->SetObjectArrayElement(env, row, i, value);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    return row;
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_finalize(JNIEnv *env,
        jclass type, jlong handle) {
    sqlite3_finalize((sqlite3_stmt *) (intptr_t) handle);
}

/* Runs every statement of sql to its end, as sqlite3_exec does. */
JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_execute(JNIEnv *env,
        jclass type, jstring query) {
    int start = 0, bytes = (*env)->GetStringLength(env, query) * (int) sizeof(jchar);
    while (start < bytes) {
        int from = start;
        sqlite3_stmt *stmt = prepare(env, query, &start);
        if (stmt == NULL) {
            /* an error is thrown, or the part was empty (blanks, comments, a lone ';') */
            if ((*env)->ExceptionCheck(env) || start <= from) {
                return;
            }
            continue;
        }
        int rc;
        while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
        }
        if (rc != SQLITE_DONE) {
            throw_sqlite(env, sqlite3_errmsg(db));
            sqlite3_finalize(stmt);
            return;
        }
        sqlite3_finalize(stmt);
    }
}
