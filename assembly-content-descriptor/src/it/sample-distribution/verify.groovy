// Checks the descriptor jar that the handler added to the assembled distribution.
import java.security.MessageDigest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def zip = new ZipFile(new File(basedir, 'target/sample-distribution-1.0.0-distribution.zip'))
def descriptorJar = zip.getEntry('mule/lib/assembly-descriptor.jar')
assert descriptorJar != null

def yaml = null
new ZipInputStream(zip.getInputStream(descriptorJar)).withCloseable { jar ->
  for (def e = jar.nextEntry; e != null; e = jar.nextEntry) {
    if (e.name == 'assembly-descriptor.yaml') {
      yaml = new String(jar.readAllBytes(), 'UTF-8')
    }
  }
}
assert yaml != null
println yaml

def conf = new File(basedir, 'src/dist/conf/wrapper.conf').bytes
def sha256 = MessageDigest.getInstance('SHA-256').digest(conf).encodeHex().toString()
assert yaml.contains('- name: "mule/conf/wrapper.conf"')
assert yaml.contains("size: ${conf.length}")
assert yaml.contains("sha256: \"${sha256}\"")
assert yaml.contains('- name: "mule/bin/start"')
return true
