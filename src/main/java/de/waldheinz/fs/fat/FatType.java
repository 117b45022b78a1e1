/*
 * The FAT variants; the volume's type sets the FAT entry width and the end-of-chain value.
 */
package de.waldheinz.fs.fat;

public enum FatType {
    FAT12,
    FAT16,
    FAT32
}
