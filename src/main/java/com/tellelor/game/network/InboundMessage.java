package com.tellelor.game.network;

import com.tellelor.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Сообщение, которое пришло от сервера.
 *
 */
public class InboundMessage {
    private final String commandCode;
    private final byte[] data;
    private ByteArrayInputStream inputStream;
    private int offset;

    /**
     * Создаём входящее сообщение из исходящего
     *
     * @param message исходящее сообщение
     */
    public InboundMessage(OutboundMessage message) throws Exception {
        this.commandCode = message.getCommandCode();
        this.data = message.getData();
        // The whole body of the outbound message becomes readable from its first byte.
        inputStream = new ByteArrayInputStream(data);
    }

    /**
     * Создаём входящее сообщение
     *
     * @param commandCode код команды
     * @param data        массив входящих байт
     * @param offset      смещение к первому действительному байту
     */
    public InboundMessage(String commandCode, byte[] data, int offset) throws Exception {
        this.commandCode = commandCode;
        this.data = data;
        // Reading starts at offset; earlier bytes stay in the array but are never read.
        this.offset = offset;
        inputStream = new ByteArrayInputStream(this.data, offset, data.length - offset);
    }

    /**
     * Возвращает доступное количество байтов для чтения
     *
     * @return количество
     */
    public int available() {
        return inputStream.available();
    }

    /**
     * Устанавливает курсор в начало данных
     */
    public void reset() {
        inputStream = new ByteArrayInputStream(data, offset, data.length - offset);
    }

    /**
     * Возвращает код команды или кадра
     *
     * @return код
     */
    public String getCommandCode() {
        return commandCode;
    }

    /**
     * Возвращает входящий массив байт
     *
     * @return массив
     */
    public byte[] getData() {
        // The same array the message reads from is returned, so changes to it affect later reads.
        return data;
    }

    /**
     * Возвращает short (2 bytes) значение из массива
     *
     * @return значение
     * @throws IOException в случае отсутствия данных в потоке
     */
    public short readShort() throws IOException {
        // Big-endian: the first byte is high. For example, 0x01 0x02 gives 258, and 0xFF 0xFE
        // gives -2 after the short cast.
        final byte[] value = StreamUtil.getFixedSizeBuffer(inputStream, 2);

        short num = 0;
        for (int byteWritten = 0, length = value.length; byteWritten < length; byteWritten++) {
            num = (short) ((short) (num << 8) | (value[byteWritten] & 0xFF));
        }

        return num;
    }

    /**
     * Возвращает int (4 bytes) значение из массива
     *
     * @return значение
     * @throws IOException в случае отсутствия данных в потоке
     */
    public int readInt() throws IOException {
        // Same big-endian order as readShort; four bytes fill all 32 bits, so a top bit of 1 gives
        // a negative value.
        byte[] value = StreamUtil.getFixedSizeBuffer(inputStream, 4);

        int num = 0;
        for (int byteWritten = 0, length = value.length; byteWritten < length; byteWritten++) {
            num = (num << 8) | (value[byteWritten] & 0xFF);
        }

        return num;
    }

    /**
     * Возвращает long (8 bytes) значение из массива
     *
     * @return значение
     * @throws IOException в случае отсутствия данных в потоке
     */
    public long readLong() throws IOException {
        byte[] value = StreamUtil.getFixedSizeBuffer(inputStream, 8);

        long num = 0;
        for (int byteWritten = 0, length = value.length; byteWritten < length; byteWritten++) {
            num = (num << 8) | (value[byteWritten] & 0xFF);
        }

        return num;
    }

    /**
     * Возвращает byte (1 byte) значение из массива
     *
     * @return значение
     * @throws IOException в случае отсутствия данных в потоке
     */
    public byte readByte() throws IOException {
        return StreamUtil.getFixedSizeBuffer(inputStream, 1)[0];
    }

    /**
     * Возвращает массив байт, хранящийся в массиве входящего сообщения
     *
     * @return массив байт
     * @throws IOException в случае отсутствия данных в потоке
     */
    public byte[] readBytes() throws IOException {
        // The length prefix is a signed short, so only up to 32767 bytes carry a positive length.
        return StreamUtil.getFixedSizeBuffer(inputStream, readShort());
    }

    /**
     * Читает строку (длина и символы по 2 байта), хранящуюся в массиве входящего сообщения
     *
     * @return строка
     * @throws IOException в случае отсутствия данных в потоке
     */
    public String readString() throws IOException {
        // Each char travels as one 16-bit unit, so a surrogate pair takes two. The count is
        // signed, at most 32767.
        int len = readShort();
        StringBuilder s = new StringBuilder(len);
        for (int i=0;i<len;i++)
            s.append((char)readShort());
        return s.toString();
    }

    /**
     * Читает ascii string, хранящуюся в массиве входящего сообщения
     * Ascii strings должны храниться в буффере в виде <LENGTH,VALUE>,
     * где LENGTH - первый байт помеченный без знака
     *
     * @return строка
     * @throws IOException в случае отсутствия данных в потоке
     */
    public String readAscii() throws IOException {
        int len = readByte();//знак удалён....
        // For example, a length byte of 0xFF reads as -1 and becomes 255.
        if (len<0)len = 256+len;//так не будет отрицательного значения длинны. 255 байт макс.
        StringBuilder s = new StringBuilder(len);
        for (int i=0;i<len;i++)
            s.append((char)readByte());
        return s.toString();
    }

    /**
     * Читает длинную ascii string, хранящуюся в массиве входящего сообщения
     * Длинные ascii strings должны храниться в буффере в виде <LENGTH,VALUE>,
     * где LENGTH - int число, не больше, чем 1<<20  (1 048 576).
     *
     * @return строка
     * @throws IOException в случае отсутствия данных в потоке или если строка
     * слишком длинная
     */
    public String readLongAscii() throws IOException {
        int len = readInt();
        // A negative length or one over 1,048,576 is refused before any buffer is allocated.
        if (len<0 || len>(1<<20))throw new IOException("Content too long");
        StringBuilder s = new StringBuilder(len);
        for (int i=0;i<len;i++)
            s.append((char)readByte());
        return s.toString();
    }


    /**
     * Аналогично {@link #readString}, но читает массив строк, хранящийся в массиве входящего сообщения
     *
     * @return массив строк
     * @throws IOException в случае отсутствия данных в потоке
     */
    public String[] readArrayString() throws IOException {
        // The count is a signed short; each element uses the readString layout.
        int len = readShort();
        String[] s = new String[len];
        for (int i=0;i<len;i++)
            s[i] = readString();
        return s;
    }

    @Override
    public String toString() {
        // Only the command code is shown, never the payload.
        return getCommandCode();
    }
}
