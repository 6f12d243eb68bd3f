/*
 * Reads WAD archives, either a standalone file or one embedded at a byte offset inside a larger
 * file such as the APK. The little-endian header holds the id WAD0, a version and an entry count,
 * plus two more ints from version 2; then each entry stores a name length, name bytes, offset,
 * stored size, raw size and flags. ReadWADFile walks that table and hands each entry to a
 * listener; ExtractFile and ExtractFilesOfType build on it, copying entry bytes from mOffset plus
 * the entry offset. GetSDDataDir names the external directory used as extraction target.
 */
package com.garlevex.android.coregame;

import android.os.Environment;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.google.common.io.LittleEndianDataInputStream;

public class WadFileReader 
{
	/**
	 * Called once per table entry in file order; offset is relative to the start of the wad, not
	 * the containing file.
	 */
	public interface WadFileReaderListener
	{
		public void OnReadWadEntry(String wad_entry_filename, int offset, int size, int raw_size, int flags);		
	}
	
	static public String TAG = "WadFileReader";
	
	File mWadFile;
	int mOffset;
	int mSize;
	
	/**
	 * Standalone wad: the header starts at byte 0.
	 */
	public WadFileReader(File file)
	{
		mWadFile = file;
		mOffset = 0;
		mSize = 0;
	}
	
	public WadFileReader(File file, int offset, int size)
	{
		mWadFile = file;
		mOffset = offset;
		mSize = size;
	}
	
		/**
		 * Builds <external storage>/android/data/<package>/files/, creating missing folders on
		 * each call; the result of mkdirs is not checked, so the directory may still be absent.
		 */
		public static  File GetSDDataDir(String package_name)
		{
			File sd_card = Environment.getExternalStorageDirectory();	          
			String data_dir_rel_path="android/data/" + package_name + "/files/";
			File data_dir = new File(sd_card, data_dir_rel_path);
			data_dir.mkdirs();

			return data_dir;
		}

			/**
			 * file_name is relative to GetSDDataDir; the result is ReadWADFile's.
			 */
			static boolean ReadWADFileFromSDCard(String file_name, String package_name, WadFileReaderListener listener)
			{
				File file_to_read = new File(GetSDDataDir(package_name), file_name);
				WadFileReader reader = new WadFileReader(file_to_read);
				return 	reader.ReadWADFile(listener);																	
			}
				
			/**
			 * Here file_name is a full path. The result is true only for an existing file whose id
			 * matches and, from version 2, whose expected size fits in the bytes after offset: a
			 * 1000-byte file at offset 200 accepts expected sizes up to 800. Read errors,
			 * including a file too short for the header, give false.
			 */
			public static boolean ValidateWADFile(String file_name, int offset)
			{
				boolean valid=false;
				File file_to_read = new File(file_name);

				if (file_to_read.exists())
				{
					try (LittleEndianDataInputStream data_stream = new LittleEndianDataInputStream(new FileInputStream(file_to_read)))
					{	
						data_stream.skip(offset);					

						byte wad_char_1 = data_stream.readByte();
						byte wad_char_2 = data_stream.readByte();
						byte wad_char_3 = data_stream.readByte();
						byte wad_char_4 = data_stream.readByte();
						if ((wad_char_1 != 'W') || (wad_char_2 != 'A') || (wad_char_3 != 'D') || (wad_char_4 != '0'))
						{
							// error - not a valid wad file
							Log.e(TAG, "WAD fileID is incorrect");
						}
						else
						{							
							int version_num = data_stream.readInt();
							data_stream.readInt();
							// header version 2 stores the expected file size
							if (version_num >= 2)
							{
								// read in expected file size and check against what we know it should be
								int expected_size = data_stream.readInt();
								data_stream.readInt();
								if (expected_size> file_to_read.length()-offset)
								{
									// error - the file size does not match what we know it should be
									Log.e(TAG, "WAD expected size does not match actual size");

								}
								else
								{
									valid = true;
								}
							}
							else
							{
								// old version - no way to verify
								valid=true;
							}
						}
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}

				}
				
				return valid;			
			}
	
		boolean ReadWADFile(WadFileReaderListener listener)
		{
			try (LittleEndianDataInputStream data_stream = new LittleEndianDataInputStream(new FileInputStream(mWadFile)))
			{				
				data_stream.skip(mOffset);

				// file ID
				data_stream.readInt();
				int version_num = data_stream.readInt();				
				int num_entries = data_stream.readInt();
				if (version_num >= 2)
				{
					// skip the expected file size fields
					data_stream.readInt();
					data_stream.readInt();
				}
				
				for (int i=0;i<num_entries;i++)
				{				
					int str_length = data_stream.readInt();
					
					byte charbuf[] = new byte[str_length];						

					data_stream.read(charbuf);	
					
					int file_offset = data_stream.readInt();
					int file_length = data_stream.readInt();
					int file_raw_length = data_stream.readInt();
					int flags = data_stream.readInt();
					
					if (listener != null)
					{	
						// Name bytes are decoded with the platform default charset.
						listener.OnReadWadEntry(new String(charbuf), file_offset, file_length, file_raw_length, flags);	
					}
					
				}
				
				// Returns true only after the whole table is read; a missing file or any read
				// error, such as a truncated table, gives false, though entries already passed to
				// the listener stay delivered.
				return true;
				
			} 
			catch (FileNotFoundException e) 
			{							
				e.printStackTrace();
			}
			catch (IOException e)
			{
			};
			return false;
		}
		
	/**
	 * output_path is the full output file. Every entry with a matching name rewrites it, so with
	 * duplicates the last entry wins.
	 */
	public void ExtractFile(final String file_name, final String output_path)
	{		
		ReadWADFile( new WadFileReaderListener() 
		{
			public void OnReadWadEntry(String wad_entry_filename, int offset, int size, int raw_size, int flags)
			{
				if (wad_entry_filename.equals(file_name))
				{
					File output_file = new File(output_path);
					FileOutputStream file_out_stream = null;

					try
					{
						output_file.createNewFile();
						if (!output_file.exists())
						{
							Log.w("WadReader", "Can't create output file on SD card: " + output_path);
						}
						file_out_stream = new FileOutputStream(output_file);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if (file_out_stream != null)
					{
						try (FileOutputStream out_stream = file_out_stream; FileInputStream in_stream = new FileInputStream(mWadFile))
						{
							byte [] file_buffer = new byte[1024];
							// Absolute position is wad start plus entry offset: a wad at byte 4096
							// with an entry at 64 skips 4160 bytes.
							in_stream.skip(mOffset+offset);
							
							// Copies raw_size bytes in 1024-byte chunks: 2500 bytes go out as
							// 1024, 1024 and 452.
							int bytes_remaining = raw_size;
							do
							{
								int result = in_stream.read(file_buffer, 0, Math.min(bytes_remaining, file_buffer.length));
								// Hitting end of file early aborts the copy through the catch
								// below, leaving a partial output file.
								if (result < 0) throw new EOFException("WAD entry runs past the end of the file");
								out_stream.write(file_buffer, 0, result);
								bytes_remaining -= result;
							} while  (bytes_remaining > 0);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
	
	public void ExtractFilesOfType(final String file_extension, final String output_parent_path, final boolean overwrite)
	{		
		ReadWADFile( new WadFileReaderListener() 
		{
			public void OnReadWadEntry(String wad_entry_filename, int offset, int size, int raw_size, int flags)
			{
				if (wad_entry_filename.endsWith(file_extension))
				{
					// Backslash separators become the platform's: "music\theme.mp3" becomes
					// "music/theme.mp3" on Android.
					String fixed_name = wad_entry_filename.replace('\\', File.separatorChar);
					File file_to_extract = new File(fixed_name);
					File output_dir = new File(output_parent_path);
					output_dir.mkdirs();

					// if file already exists and has the correct size then we can assume it was already extracted
					File output_file = new File(output_parent_path, file_to_extract.getPath());
					// An entry whose name climbs out of output_parent_path, such as "..\x.mp3", is skipped.
					boolean do_extract = output_file.toPath().normalize().startsWith(output_dir.toPath().normalize());
					// With overwrite set, every matching entry inside the output folder is
					// rewritten whatever already exists.
					if (!overwrite)
					{
						if (output_file.exists())
						{
							if (output_file.length() == size)
							{
								do_extract = false;
							}
						}
					}

					if (do_extract)
					{
						// Entry names with folders need their subdirectories made first.
						output_file.getParentFile().mkdirs();					
						
						FileOutputStream file_out_stream = null;

						try
						{
							output_file.createNewFile();
							if (!output_file.exists())
							{
								Log.w("WadReader", "Can't create output file on SD card: " + output_file.getPath());
							}
							file_out_stream = new FileOutputStream(output_file);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						if (file_out_stream != null)
						{
							try (FileOutputStream out_stream = file_out_stream; FileInputStream in_stream = new FileInputStream(mWadFile))
							{
								Log.d(TAG, "Extracting file " +fixed_name + " to " + output_file.getPath() );
								byte [] file_buffer = new byte[1024];
								// Same copy as ExtractFile: start at mOffset plus the entry offset
								// and write raw_size bytes.
								in_stream.skip(mOffset+offset);

								int bytes_remaining = raw_size;
								do
								{
									int result = in_stream.read(file_buffer, 0, Math.min(bytes_remaining, file_buffer.length));
									if (result < 0) throw new EOFException("WAD entry runs past the end of the file");
									out_stream.write(file_buffer, 0, result);
									bytes_remaining -= result;
								} while  (bytes_remaining > 0);
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			});
	}
	
}
