/*
 * Replacement of libttyjni.so, the serial library behind com.cydaza.tty.TtyDevice:
 * open, termios setup, read, write, select, tcflush and close on a real tty descriptor.
 * TtyDevice's O_* constants are Linux open(2) flags and go to open as they are.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

#define JNI(name) Java_com_cydaza_tty_TtyDevice_##name

static speed_t host_speed(jint speed)
{
	switch (speed) {
	case 0: return B0;
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	}
	return (speed_t)-1;
}

/* 1 when fd has data within ms (-1: no limit), 0 on timeout, -1 on error. */
static int wait_data(jint fd, int ms)
{
	struct pollfd p = { fd, POLLIN, 0 };
	int r;

	if (fd < 0)
		return -1;
	do
		r = poll(&p, 1, ms);
	while (r < 0 && errno == EINTR);
	if (r > 0 && !(p.revents & POLLIN))
		return -1;
	return r;
}

static int set_raw(jint fd, struct termios *t, jint vmin, jint vtime)
{
	cfmakeraw(t);
	t->c_cflag |= CLOCAL | CREAD;
	t->c_cc[VMIN] = vmin;
	t->c_cc[VTIME] = vtime;
	tcflush(fd, TCIFLUSH);
	return tcsetattr(fd, TCSANOW, t) ? errno : 0;
}

/*
 * One read, or with fill, reads until len bytes came or the line stays quiet for VTIME.
 * Without block it never waits. Returns the count (0: nothing), -1 on error.
 */
static jint tty_read(JNIEnv *env, jint fd, jboolean block, jbyteArray buf, jint off, jint len, int fill)
{
	struct termios t;
	int gap = (block && tcgetattr(fd, &t) == 0) ? t.c_cc[VTIME] * 100 : 0;
	int got = 0, n;
	char *tmp;

	if (buf == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, buf) - len)
		return -1;
	tmp = malloc(len ? len : 1);
	if (tmp == NULL)
		return -1;
	while (got < len) {
		if (!block || got > 0) {
			n = wait_data(fd, gap);
			if (n <= 0) {
				if (n < 0 && got == 0)
					got = -1;
				break;
			}
		}
		n = read(fd, tmp + got, len - got);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0 && errno != EAGAIN && got == 0)
			got = -1;
		if (n <= 0)
			break;
		got += n;
		if (!fill)
			break;
	}
	if (got > 0)
		(*env)->SetByteArrayRegion(env, buf, off, got, (jbyte *)tmp);
	free(tmp);
	return got;
}

JNIEXPORT jint JNICALL JNI(nativeTtyOpen)(JNIEnv *env, jclass c, jstring name, jint flags)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int fd;

	if (path == NULL)
		return -1;
	fd = open(path, flags);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return fd;
}

JNIEXPORT jint JNICALL JNI(nativeTtyClose)(JNIEnv *env, jclass c, jint fd)
{
	return close(fd);
}

JNIEXPORT jint JNICALL JNI(nativeTtyInit)(JNIEnv *env, jclass c, jint fd, jint speed, jint dataBits,
		jint stopBits, jint parity, jint vmin, jint vtime, jboolean rtscts)
{
	static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
	speed_t s = host_speed(speed);
	struct termios t;

	if (s == (speed_t)-1 || dataBits < 5 || dataBits > 8 || vmin > 255 || vtime > 255)
		return EINVAL;
	if (tcgetattr(fd, &t))
		return errno;
	cfmakeraw(&t);
	t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CRTSCTS);
	t.c_cflag |= sizes[dataBits - 5];
	if (stopBits == 2)
		t.c_cflag |= CSTOPB;
	if (parity) {
		t.c_cflag |= PARENB | (parity == 2 ? PARODD : 0);
		t.c_iflag |= INPCK;
	}
	if (rtscts)
		t.c_cflag |= CRTSCTS;
	if (cfsetispeed(&t, s) || cfsetospeed(&t, s))
		return errno;
	return set_raw(fd, &t, vmin, vtime);
}

JNIEXPORT jint JNICALL JNI(nativeTtyUsbInit)(JNIEnv *env, jclass c, jint fd, jint vmin, jint vtime)
{
	struct termios t;

	if (vmin < 0 || vmin > 255 || vtime < 0 || vtime > 255)
		return EINVAL;
	if (tcgetattr(fd, &t))
		return errno;
	return set_raw(fd, &t, vmin, vtime);
}

JNIEXPORT jint JNICALL JNI(nativeTtyRead)(JNIEnv *env, jclass c, jint fd, jboolean block, jbyteArray buf,
		jint off, jint len)
{
	return tty_read(env, fd, block, buf, off, len, 0);
}

JNIEXPORT jint JNICALL JNI(nativeTtyReadBlock)(JNIEnv *env, jclass c, jint fd, jboolean block, jbyteArray buf,
		jint off, jint len)
{
	return tty_read(env, fd, block, buf, off, len, 1);
}

JNIEXPORT jint JNICALL JNI(nativeTtyWrite)(JNIEnv *env, jclass c, jint fd, jbyteArray buf, jint off, jint len)
{
	jbyte *data;
	int done = 0, n;

	if (buf == NULL || off < 0 || len < 0 || off > (*env)->GetArrayLength(env, buf) - len)
		return -1;
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	if (data == NULL)
		return -1;
	while (done < len) {
		n = write(fd, data + off + done, len - done);
		if (n < 0 && errno == EINTR)
			continue;
		if (n <= 0) {
			if (done == 0 && n < 0 && errno != EAGAIN)
				done = -1;
			break;
		}
		done += n;
	}
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	return done;
}

JNIEXPORT jint JNICALL JNI(nativeTtySelect)(JNIEnv *env, jclass c, jint fd)
{
	return wait_data(fd, -1);
}

JNIEXPORT jint JNICALL JNI(nativeTtySelectTimeout)(JNIEnv *env, jclass c, jint fd, jint secs)
{
	return wait_data(fd, secs < 0 ? -1 : secs * 1000);
}

JNIEXPORT jint JNICALL JNI(nativeTtyClrBuffer)(JNIEnv *env, jclass c, jint fd)
{
	return tcflush(fd, TCIOFLUSH);
}
