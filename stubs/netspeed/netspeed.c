/*
 * Stand-in for the native proxy core libnetspeed.so, with the five functions that NetSpeedUtils
 * binds through JNA. It runs no proxy: startup and reload write the config they are given to
 * <homeDir>/config.json, so a host can read what the core would run with. Each call prints one
 * line to stderr. Java's boolean is a C int for JNA.
 */
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static int started = 0;
static int started_id;
static char home[4096];

static int write_config(const char *config) {
    char path[4200];
    snprintf(path, sizeof path, "%s/config.json", home);
    FILE *file = fopen(path, "w");
    if (file == NULL) return 0;
    fputs(config, file);
    return fclose(file) == 0;
}

const char *netspeed_version(void) {
    fprintf(stderr, "netspeed_version\n");
    return "netspeed-stub 1.0";
}

int netspeed_startup(int id, const char *home_dir, const char *config, const char *psw) {
    fprintf(stderr, "netspeed_startup id=%d home=%s\n", id, home_dir);
    snprintf(home, sizeof home, "%s", home_dir);
    for (char *slash = strchr(home + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(home, 0700);
        *slash = '/';
    }
    mkdir(home, 0700);
    started = 1;
    started_id = id;
    return write_config(config) ? 0 : 1;
}

int netspeed_reload(int id, const char *config, const char *psw) {
    fprintf(stderr, "netspeed_reload id=%d\n", id);
    return started && id == started_id && write_config(config);
}

int netspeed_shutdown(int id) {
    fprintf(stderr, "netspeed_shutdown id=%d\n", id);
    if (!started || id != started_id) return 0;
    started = 0;
    return 1;
}

void netspeed_close_fd(int fd) {
    fprintf(stderr, "netspeed_close_fd fd=%d\n", fd);
    if (fd > 0) close(fd);
}
