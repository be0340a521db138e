# Puts the classes of the AARs that Maven copied to target/aar on the class path (androidx first, so the
# support libraries win), then makes R and the resource APK with aapt.
set -e
cd target
for a in aar/*.aar; do
  rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}" && unzip -qo "${a%.aar}/classes.jar" -d classes
done
res() { for n; do echo -S aar/*.$n-*[0-9]/res; done; }
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(res android-about-page switch-button cardview-v7 appcompat-v7 coordinatorlayout support-compat) \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.compat:android.support.coordinatorlayout:mehdi.sakout.aboutpage:com.suke.widget
