/*
 * Selects, downloads and unpacks signed ZIP archives that carry update assets in bulk. packages()
 * checks the manifest's archives section against the asset map, and choose() picks the cheapest
 * package that covers the missing paths. install() then downloads that package, resuming a partial
 * file in .archive-cache, and verifies its SHA-256. It checks the ZIP layout byte by byte against
 * the signed file list and only then extracts the requested files. The hashing, transfer,
 * validation and extraction loops all check a System.nanoTime() deadline.
 */
package com.nh.ota;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ArchiveTransport {
  /**
   * Upper bound on a package's signed byte size; packages() rejects larger blobs before any
   * download.
   */
  private static final long MAX_ZIP = 1_140_850_688L;

  /**
   * One validated manifest package. files keeps the signed order, which packages() has checked to
   * be strictly ascending, and install() and validateZip() walk it in that order.
   */
  static final class Package {
    final String blob, hash;
    final long bytes, expandedBytes;
    final LinkedHashSet<String> files;
    Package(String b,String h,long by,long e,LinkedHashSet<String> f){blob=b;hash=h;bytes=by;expandedBytes=e;files=f;}
  }

  private ArchiveTransport(){}

  /**
   * Returns an empty list when the manifest has no "archives" key. Otherwise it needs schema 1,
   * one to four packages, and exactly one package that lists every asset in assets.
   */
  static List<Package> packages(Map<String, Object> manifest, Map<String, Object> assets) throws IOException {
    ArrayList<Package> out = new ArrayList<>();
    if(!manifest.containsKey("archives"))return out;
    Map<String,Object> root=Json.object(manifest.get("archives"));
    Object arr=root.get("packages");
    if(Json.integer(root,"schema")!=1||!(arr instanceof List)||((List<?>)arr).isEmpty()||((List<?>)arr).size()>4)throw new IOException("Invalid archive selection");
    // blobs rejects a second package with the same blob path, and full counts the packages that
    // cover every asset.
    HashSet<String> blobs=new HashSet<>(); int full=0;
    for(Object o:(List<?>)arr){
      Map<String,Object> p=Json.object(o); String h=Json.text(p,"sha256"), blob=Json.text(p,"blob");
      long by=Json.integer(p,"bytes"), exp=Json.integer(p,"expandedBytes"); Object files=p.get("files");
      // The blob path must be built from the hash, so one hash gives one path. 22 bytes is the
      // smallest size, because the ZIP end record alone is 22 bytes. Expanded size is capped at
      // OtaEngine.MAX_TOTAL.
      if(!"zip".equals(p.get("format"))||!h.matches("[a-f0-9]{64}")||!("archives/"+h+".zip").equals(blob)||!blobs.add(blob)||by<22||by>MAX_ZIP||exp<0||exp>OtaEngine.MAX_TOTAL||!(files instanceof List)||((List<?>)files).isEmpty()||((List<?>)files).size()>OtaEngine.MAX_FILES)throw new IOException("Invalid signed archive");
      LinkedHashSet<String> names=new LinkedHashSet<>(); long total=0; String prev=null;
      // Names must pass AssetPolicy.require, be present in assets and be strictly ascending by
      // String.compareTo, which also rules out duplicates. For example, a.png at 10 bytes and
      // b.png at 20 bytes give a total of 30, and that total must equal expandedBytes.
      for(Object f:(List<?>)files){ if(!(f instanceof String))throw new IOException("Invalid archive asset name"); String name=AssetPolicy.require((String)f); if(!assets.containsKey(name)||!names.add(name)||(prev!=null&&prev.compareTo(name)>=0))throw new IOException("Archive assets must be sorted, unique and listed"); total+=Json.integer(Json.object(assets.get(name)),"bytes"); if(total>OtaEngine.MAX_TOTAL)throw new IOException("Archive expansion limit"); prev=name; }
      // Names are unique and all present in assets, so a name count equal to assets.size() means
      // the package covers every asset.
      if(total!=exp)throw new IOException("Archive expanded size differs"); if(names.size()==assets.size())full++;
      out.add(new Package(blob,h,by,exp,names));
    }
    if(full!=1)throw new IOException("Exactly one full archive is required");
    return out;
  }

  /**
   * Picks the smallest archive whose file list contains every path in missing. On equal size the
   * first one listed wins. Returns null when missing is empty or the manifest has no archives.
   */
  static Package choose(Map<String, Object> manifest, Map<String, Object> assets, Set<String> missing) throws IOException {
    if(missing.isEmpty())return null; Package best=null;
    for(Package p:packages(manifest,assets)) if(p.files.containsAll(missing)&&(best==null||p.bytes<best.bytes))best=p;
    // An archives section that exists but has no covering package is an error, unlike a manifest
    // without one.
    if(manifest.containsKey("archives")&&best==null)throw new IOException("No signed archive covers missing assets");
    return best;
  }

  /**
   * Bytes still to fetch, judged only by the partial file's length: a 1000-byte package with 400
   * cached bytes needs 600, and a file at or past full size counts as 0.
   */
  static long additionalBytes(File root, Package p) throws IOException {
    File cache=new File(new File(root,".archive-cache"),p.hash+".zip.part"); unlinked(cache); long have=cache.isFile()?cache.length():0; return Math.max(0,p.bytes-have);
  }

  /**
   * deadline must be a System.nanoTime() value.
   */
  private static void checkDeadline(long deadline)throws IOException{if(System.nanoTime()>deadline)throw new IOException("Update installation time limit");}
  /**
   * The absolute and canonical paths differ when the path goes through a symbolic link or contains
   * "." or "..", and such a path is refused.
   */
  private static void unlinked(File f)throws IOException{if(!f.getAbsoluteFile().equals(f.getCanonicalFile()))throw new IOException("Unexpected archive cache link");}

  private static File archiveFile(File root,Package p)throws IOException{
    // Creates the cache directory if needed and deletes every other entry in it, so only the
    // active package's partial file is kept.
    File cache=new File(root,".archive-cache");unlinked(cache);OtaEngine.directory(cache);File active=new File(cache,p.hash+".zip.part");unlinked(active);
    File[] all=cache.listFiles();if(all==null)throw new IOException("Cannot inspect archive cache");for(File f:all)if(!f.equals(active))OtaEngine.deleteTree(f);return active;
  }
  /**
   * Size is compared first, so a short or long file is rejected without hashing.
   */
  private static boolean completeArchive(File f,Package p,long deadline) throws IOException {
    if(!f.isFile()||f.length()!=p.bytes)return false;
    MessageDigest d=OtaEngine.sha256(); byte[] b=new byte[65536];
    try(InputStream in=new FileInputStream(f)){for(int r;(r=in.read(b))!=-1;){checkDeadline(deadline);d.update(b,0,r);}}return OtaEngine.hex(d.digest()).equals(p.hash);
  }
  private static File download(File root,Package p,OtaEngine.Source source,OtaEngine.ByteReporter reporter,long deadline) throws IOException {
    File part=archiveFile(root,p);
    // A cached archive that is already correct is reused without a request. Progress is capped at
    // p.bytes-1, as it is during the transfer.
    if(completeArchive(part,p,deadline)){reporter.report(Math.max(0,p.bytes-1),true);return part;}
    // A full-length file that failed the hash, or a non-file entry, cannot be resumed, so it is
    // removed and the download starts at 0.
    if(part.exists()&&(!part.isFile()||part.length()>=p.bytes))OtaEngine.deleteTree(part);
    long resume=part.isFile()?part.length():0;
    // A RangeSource is asked for the bytes from resume to the end; any other source opens the
    // whole blob, wrapped as a range starting at 0.
    try(OtaEngine.RangeResponse range=source instanceof OtaEngine.RangeSource?((OtaEngine.RangeSource)source).openRange(p.blob,resume,p.bytes):new OtaEngine.RangeResponse(source.open(p.blob),0,p.bytes)){
      // The server may honour the resume offset or restart from 0, but must send exactly the rest:
      // with 1000 bytes and 400 cached, offset 400 with length 600 passes, and so does offset 0
      // with length 1000.
      if((range.offset!=0&&range.offset!=resume)||range.length!=p.bytes-range.offset)throw new IOException("Archive range differs"); reporter.report(Math.min(range.offset,p.bytes-1),true);
      // Appends when resuming; offset 0 truncates the old data.
      try(FileOutputStream out=new FileOutputStream(part,range.offset>0)){
        long total=0; byte[] b=new byte[65536];
        // The finally flushes and syncs, so data already written survives a failure and can be
        // resumed next time.
        try{for(int r;(r=range.input.read(b))!=-1;){checkDeadline(deadline);total+=r;if(total>range.length)throw new IOException("Archive transfer exceeds signed size");out.write(b,0,r);reporter.report(Math.min(range.offset+total,p.bytes-1),false);}if(total!=range.length)throw new IOException("Archive download incomplete");}
        finally{out.flush();out.getFD().sync();}
      }
    }
    // A digest mismatch deletes the file so the next attempt starts from 0.
    if(!completeArchive(part,p,deadline)){OtaEngine.deleteTree(part);throw new IOException("Archive digest differs");}
    return part;
  }

  static void install(File root,File destination,Package p,Map<String, Object> assets,Set<String> files,OtaEngine.Source source,OtaEngine.ByteReporter reporter,OtaEngine.Progress progress,long deadline) throws IOException {
    // validateZip runs before ZipFile opens the archive, so entries are read only from a layout
    // already matched to the signed list.
    File part=download(root,p,source,reporter,deadline); validateZip(part,p,assets,deadline);
    // Only entries in files are extracted, in signed order. Each is copied with its expected size
    // and hash into a .partial-<hash> temp file, renamed over the target and made read-only, and
    // the finally removes any leftover temp file.
    try(ZipFile zip=new ZipFile(part)){int done=0; for(String rel:p.files){checkDeadline(deadline); if(!files.contains(rel))continue; Map<String, Object> meta=Json.object(assets.get(rel)); long bytes=Json.integer(meta,"bytes"); String hash=Json.text(meta,"sha256"); ZipEntry e=zip.getEntry(rel); if(e==null||e.getSize()!=bytes||e.getMethod()!=ZipEntry.DEFLATED)throw new IOException("Archive resource metadata differs"); File out=OtaEngine.contained(destination,rel), temp=new File(destination,".partial-"+hash); OtaEngine.directory(out.getParentFile()); unlinked(out);unlinked(temp); if(temp.exists())OtaEngine.deleteTree(temp);try{OtaEngine.copyVerified(new DeadlineInput(zip.getInputStream(e),deadline),temp,bytes,hash); if(!temp.renameTo(out))throw new IOException("Archive resource rename failed");if(!out.setWritable(false,false))throw new IOException("Could not make resource immutable");}finally{if(temp.exists())OtaEngine.deleteTree(temp);}if(progress!=null)progress.changed(++done,files.size());}}
    reporter.report(Math.max(0,p.bytes-1),true);
  }
  /**
   * Little-endian readers: the bytes 0x50, 0x4b give the u16 value 0x4b50.
   */
  private static int u16(byte[] b,int o){return (b[o]&255)|((b[o+1]&255)<<8);} private static long u32(byte[] b,int o){return ((long)u16(b,o)|((long)u16(b,o+2)<<16))&0xffffffffL;}
  /**
   * The bound is written as o > length - n so that o + n cannot overflow.
   */
  private static byte[] at(RandomAccessFile f,long o,int n)throws IOException{if(o<0||n<0||o>f.length()-n)throw new IOException("Truncated ZIP structure");byte[]b=new byte[n];f.seek(o);f.readFully(b);return b;}
  /**
   * Checks the deadline before every read, so a slow source or a long inflation stops the
   * extraction.
   */
  private static final class DeadlineInput extends FilterInputStream{final long deadline;DeadlineInput(InputStream in,long d){super(in);deadline=d;}@Override public int read()throws IOException{checkDeadline(deadline);return super.read();}@Override public int read(byte[]b,int o,int l)throws IOException{checkDeadline(deadline);return super.read(b,o,l);}}
  // Checks that the ZIP is a plain sorted ZIP32 whose central and local headers match the signed file list.
  private static void validateZip(File part,Package p,Map<String, Object> assets,long deadline)throws IOException{try(RandomAccessFile z=new RandomAccessFile(part,"r")){long eo=p.bytes-22;byte[]e=at(z,eo,22);int n=u16(e,10);long dsize=u32(e,12),doff=u32(e,16);if(u32(e,0)!=0x06054b50||u16(e,4)!=0||u16(e,6)!=0||u16(e,8)!=n||n!=p.files.size()||n==65535||u16(e,20)!=0||dsize+doff!=eo)throw new IOException("Invalid ZIP32 directory");long coff=doff,loff=0,seen=0;for(String rel:p.files){checkDeadline(deadline);byte[]c=at(z,coff,46);int flags=u16(c,8),nl=u16(c,28);long csize=u32(c,20),usize=u32(c,24),attr=u32(c,38);int mode=(int)(attr>>>16)&0xf000;if(u32(c,0)!=0x02014b50||u16(c,6)>20||(flags&~0x800)!=0||u16(c,10)!=ZipEntry.DEFLATED||u16(c,30)!=0||u16(c,32)!=0||u16(c,34)!=0||u32(c,42)!=loff||nl<1||nl>2048||csize<1||csize>OtaEngine.MAX_FILE+OtaEngine.MAX_FILE/64||usize>OtaEngine.MAX_FILE||(attr&0x10)!=0||(mode!=0&&mode!=0100000))throw new IOException("Unsupported ZIP resource metadata");byte[]name=at(z,coff+46,nl);if(!Arrays.equals(name,rel.getBytes("UTF-8"))||Json.integer(Json.object(assets.get(rel)),"bytes")!=usize)throw new IOException("Unlisted, duplicate or unsorted ZIP resource");byte[]l=at(z,loff,30);if(u32(l,0)!=0x04034b50||u16(l,4)>20||u16(l,6)!=flags||u16(l,8)!=ZipEntry.DEFLATED||u32(l,14)!=u32(c,16)||u32(l,18)!=csize||u32(l,22)!=usize||u16(l,26)!=nl||u16(l,28)!=0||!Arrays.equals(name,at(z,loff+30,nl)))throw new IOException("ZIP local header differs");loff+=30+nl+csize;coff+=46+nl;seen+=usize;if(loff>doff||coff>eo||seen>OtaEngine.MAX_TOTAL)throw new IOException("ZIP expansion or directory limit");}if(coff!=eo||loff!=doff||seen!=p.expandedBytes)throw new IOException("ZIP directory length differs");}}
}
