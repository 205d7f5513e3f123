import zlib, struct, math, os
def png(path, w, h, pix):
    raw = b''.join(b'\x00' + bytes(sum((pix(x, y) for x in range(w)), ())) for y in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                           + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
N = 24; c = (N - 1) / 2
def shape(inside, rgb):
    return lambda x, y: rgb + (255,) if inside(x - c, y - c) else (0, 0, 0, 0)
d = '/work/main/src/main/res/drawable/'
# shuffle: diamond; repeat: ring; repeat one: filled circle (all tinted by the screen);
# share: white triangle, shown on the dark action bar as it is
png(d + 'ic_shuffle_black_24dp.png', N, N, shape(lambda x, y: abs(x) + abs(y) <= 10, (0, 0, 0)))
png(d + 'ic_repeat_black_24dp.png', N, N, shape(lambda x, y: 6 <= math.hypot(x, y) <= 10, (0, 0, 0)))
png(d + 'ic_repeat_one_black_24dp.png', N, N, shape(lambda x, y: math.hypot(x, y) <= 10, (0, 0, 0)))
png(d + 'ic_share_black_24dp.png', N, N, shape(lambda x, y: x >= -8 and abs(y) <= (x + 8) * 0.6 and x <= 9, (255, 255, 255)))

def wav(path, seconds, freq, tags):
    rate = 8000
    data = bytes(int(128 + 90 * math.sin(2 * math.pi * freq * i / rate)) for i in range(rate * seconds))
    info = b'INFO'
    for k, v in tags:
        b = v.encode() + b'\x00'
        if len(b) % 2: b += b'\x00'
        info += k + struct.pack('<I', len(b)) + b
    lst = b'LIST' + struct.pack('<I', len(info)) + info
    fmt = b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + fmt + lst + b'data' + struct.pack('<I', len(data)) + data
    open(path, 'wb').write(b'RIFF' + struct.pack('<I', len(body)) + body)
a = '/work/main/src/main/assets/Audio545580/'
wav(a + 'tone1.wav', 3, 440, [(b'INAM', 'Morning Tone'), (b'IART', 'Tone Generator'), (b'IPRD', 'Plain Tones'), (b'ICRD', '2024')])
wav(a + 'tone2.wav', 4, 523, [(b'INAM', 'Noon Tone'), (b'IART', 'Tone Generator'), (b'IPRD', 'Plain Tones'), (b'ICRD', '2025')])
wav(a + 'tone3.wav', 5, 659, [(b'INAM', 'Evening Tone'), (b'IART', 'Tone Generator'), (b'IPRD', 'Plain Tones'), (b'ICRD', '2026')])
