/*
 * libhrctty: the native serial bridge of hardware/serial/TtySerial.
 * Opens a tty raw (8 data bits, 1 stop bit, the given baud and parity) and moves bytes with
 * poll(2) timeouts. Every call returns -errno on failure.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

#define JNI_NAME(name) Java_com_talvovik_vending_hardware_serial_TtySerial_##name

static speed_t baud_constant(jint baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        default: return 0;
    }
}

/* parity is SerialParity's ordinal: 0 none, 1 even, 2 odd. */
JNIEXPORT jint JNICALL JNI_NAME(nativeOpen)(JNIEnv *env, jobject self, jstring path, jint baud, jint parity) {
    speed_t speed = baud_constant(baud);
    if (speed == 0 || parity < 0 || parity > 2) return -EINVAL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -ENOMEM;
    int fd = open(p, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -errno;

    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        int err = errno;
        close(fd);
        return -err;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
    tio.c_cflag |= CS8 | CLOCAL | CREAD;
    if (parity == 1) tio.c_cflag |= PARENB;
    if (parity == 2) tio.c_cflag |= PARENB | PARODD;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        int err = errno;
        close(fd);
        return -err;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

/* Tries to open the node as an open() would, then closes it: 0 when it opens. */
JNIEXPORT jint JNICALL JNI_NAME(nativeProbe)(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -ENOMEM;
    int fd = open(p, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return -errno;
    close(fd);
    return 0;
}

/* Writes all of data, waiting at most timeoutMs in all; returns the bytes written. */
JNIEXPORT jint JNICALL JNI_NAME(nativeWrite)(JNIEnv *env, jobject self, jint fd, jbyteArray data, jint timeoutMs) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return -ENOMEM;
    jsize done = 0;
    int result = 0;
    while (done < length) {
        struct pollfd pfd = { fd, POLLOUT, 0 };
        int ready = poll(&pfd, 1, timeoutMs);
        if (ready < 0) {
            if (errno == EINTR) continue;
            result = -errno;
            break;
        }
        if (ready == 0) {
            result = -ETIMEDOUT;
            break;
        }
        ssize_t n = write(fd, bytes + done, (size_t) (length - done));
        if (n < 0) {
            if (errno == EAGAIN || errno == EINTR) continue;
            result = -errno;
            break;
        }
        done += (jsize) n;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result < 0 ? result : done;
}

/* Reads what has arrived, waiting at most timeoutMs for the first byte; 0 on timeout. */
JNIEXPORT jint JNICALL JNI_NAME(nativeRead)(JNIEnv *env, jobject self, jint fd, jbyteArray buffer, jint timeoutMs) {
    struct pollfd pfd = { fd, POLLIN, 0 };
    int ready;
    do {
        ready = poll(&pfd, 1, timeoutMs);
    } while (ready < 0 && errno == EINTR);
    if (ready < 0) return -errno;
    if (ready == 0) return 0;
    jsize length = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (bytes == NULL) return -ENOMEM;
    ssize_t n = read(fd, bytes, (size_t) length);
    int result = n < 0 ? (errno == EAGAIN ? 0 : -errno) : (int) n;
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, result > 0 ? 0 : JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(nativeClose)(JNIEnv *env, jobject self, jint fd) {
    close(fd);
}
