package com.tellelor.game.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Сообщение, которое будет отправлено на сервер.
 *
 * При создании, в конструкторе надо указать код команды, данные которой мы будем записывать.
 * В конце можно использовать {@link #getData()} который вернёт массив байт.
 *
 * Allows to encode Java data to binary chunk.
 * Encoded data can be decoded on other side.
 * Strings are encoded with their length as a prefix.
 */
public class OutboundMessage {

    private final String commandCode;

    private final ByteArrayOutputStream outputStream;

    /**
     * Создаём исходящее сообщение из входящего
     *
     * @param message входящее сообщение
     */
    public OutboundMessage(InboundMessage message) {
        // Only the command code is taken; the body starts empty.
        this.commandCode = message.getCommandCode();
        outputStream = new ByteArrayOutputStream();
    }

    /**
     * Создаём исходящее сообщение
     *
     * @param commandCode код команды
     */
    public OutboundMessage(String commandCode) {
        this.commandCode = commandCode;
        outputStream = new ByteArrayOutputStream();
    }

    /**
     * Получаем код команды
     */
    public String getCommandCode() {
        return commandCode;
    }

    /**
     * Получаем массив байт, который будет отправлен на сервер
     */
    public byte[] getData() { return outputStream.toByteArray(); }

    public void writeShort(short value) throws IOException {
        byte bytes[] = new byte[2];
        // The high byte is written first, matching readShort. For example, 258 becomes 0x01 0x02.
        bytes[0] = (byte) (value >> 8);
        bytes[1] = (byte) (value);
        outputStream.write(bytes);
    }

    public void writeInt(int value) throws IOException {
        byte bytes[] = new byte[4];
        // The same big-endian order as writeShort, matching readInt.
        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) (value >> 16);
        bytes[2] = (byte) (value >> 8);
        bytes[3] = (byte) (value);
        outputStream.write(bytes);
    }

    public void writeLong(long value) throws IOException {
        byte bytes[] = new byte[8];
        // The same big-endian order, matching readLong.
        bytes[0] = (byte) (value >> 56);
        bytes[1] = (byte) (value >> 48);
        bytes[2] = (byte) (value >> 40);
        bytes[3] = (byte) (value >> 32);
        bytes[4] = (byte) (value >> 24);
        bytes[5] = (byte) (value >> 16);
        bytes[6] = (byte) (value >> 8);
        bytes[7] = (byte) (value);
        outputStream.write(bytes);
    }

    public void writeByte(byte value) throws IOException {
        byte bytes[] = new byte[1];
        bytes[0] = (byte) (value);
        outputStream.write(bytes);
    }

    /**
     * Добавляем массив байт
     */
    public void write(byte value[], int offset, int len) throws IOException {
        // The 2-byte length goes before the bytes, matching readBytes. A len over 32767 does not
        // come back as the same positive value.
        writeShort((short) len);
        outputStream.write(value, offset, len);
    }

    public void write(byte[] val) throws IOException {
        write(val, 0, val.length);
    }

    /**
     * Добавляем строку с длинной (символы по 2 байта)
     *
     * @param value строка
     */
    public void writeString(String value) throws IOException {
        // null and "" produce the same bytes, so the reader cannot tell them apart.
        if(value==null)value = "";
        int len = value.length();
        writeShort((short)len);
        for (int i=0;i<len;i++)
            writeShort((short)value.charAt(i));
    }

    /**
     * Добавляем аск строку с длинной
     * Длинна строки - 1 байт
     *
     * @param value строка
     */
    public void writeAscii(String value) throws IOException {
        if (value==null)value = "";
        int len = value.length();
        // Only the low 8 bits of the length are kept; readAscii reads them as 0..255, so strings
        // must stay within 255 chars.
        writeByte((byte)len);
        for (int i=0;i<len;i++)
            writeByte((byte)value.charAt(i));//NB: может обрезать сам себя!!!
    }

    /**
     * Добавляем аск строку с длинной
     * Длинна строки - 4 байта
     * Максимально возможный размер такой строки - 1<<20  (1 048 576)
     *
     * @param value строка
     */
    public void writeLongAscii(String value) throws IOException {
        if (value==null)value = "";
        int len = value.length();
        writeInt(len);//NB: длина не проверяется на валидность
        for (int i=0;i<len;i++)
            writeByte((byte)value.charAt(i));//NB: может обрезать сам себя!!!
    }

    /**
     * Добавляем массив строк
     *
     * @param value массив строк
     */
    public void writeStringArray(String[] value) throws IOException {
        // A null array throws here; null elements are written as empty strings by writeString.
        int len = value.length;
        writeShort((short)len);
        for (String aValue : value) writeString(aValue);
    }

    @Override
    public String toString() {
        return getCommandCode();
    }
}
